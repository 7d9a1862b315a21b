/*
 * Stand-in for the game's score server, for trying the game and for its tests; it is not part of
 * the game. It listens on 127.0.0.1 and keeps what it is sent in memory: the best score of each
 * player, and the invites. It speaks ScoreClient's protocol: a POST of one value a line, the
 * player's email first, answered with one "cell|cell" row a line, "true" or "false" and a message
 * first.
 *   POST /score   email, score, rows -> true|message, score|text, then the top rows (name|score)
 *   POST /invite  email, name, friend's email -> true|message, or false|reason
 * Start it with: java stubs/scoreserver/ScoreServer.java [port]   (port 8080 if none is given)
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {

	private final Map<String, Integer> best = new HashMap<>();
	private final List<String[]> invites = new ArrayList<>();
	private final HttpServer server;

	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/score", exchange -> answer(exchange, score(lines(exchange))));
		server.createContext("/invite", exchange -> answer(exchange, invite(lines(exchange))));
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new ScoreServer(port);
		System.out.println("Score server on 127.0.0.1:" + port);
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<String[]> invites() {
		return new ArrayList<>(invites);
	}

	private synchronized String score(String[] lines) {
		String email = field(lines, 0);
		int score;
		int rows;
		try {
			score = Integer.parseInt(field(lines, 1));
			rows = Integer.parseInt(field(lines, 2));
		} catch (NumberFormatException e) {
			return "false|The score is not a number";
		}
		if (email.isEmpty()) {
			return "false|No email to keep the score under";
		}
		best.merge(email, score, Math::max);
		System.out.println("Score " + score + " from " + email);
		List<Map.Entry<String, Integer>> top = new ArrayList<>(best.entrySet());
		top.sort((a, b) -> b.getValue() - a.getValue());
		int rank = 1;
		while (top.get(rank - 1).getValue() > score) {
			rank++;
		}
		StringBuilder reply = new StringBuilder("true|Score " + score + " received\n" + score + "|Rank " + rank);
		for (int i = 0; i < rows; i++) {
			reply.append('\n').append(i < top.size() ? top.get(i).getKey() + "|" + top.get(i).getValue() : "-|0");
		}
		return reply.toString();
	}

	private synchronized String invite(String[] lines) {
		String[] empty = {"Your email is empty", "The name is empty", "The email is empty"};
		for (int i = 0; i < empty.length; i++) {
			if (field(lines, i).isEmpty()) {
				return "false|" + empty[i];
			}
		}
		invites.add(new String[] {field(lines, 0), field(lines, 1), field(lines, 2)});
		System.out.println("Invite from " + field(lines, 0) + " to " + field(lines, 1) + " <" + field(lines, 2) + ">");
		return "true|Invite sent to " + field(lines, 1);
	}

	private static String field(String[] lines, int i) {
		return i < lines.length ? lines[i].trim() : "";
	}

	private static String[] lines(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n", -1);
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
