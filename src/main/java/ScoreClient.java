import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Talks to the game's score server, whose address is the JAD's score-server setting. Each call is
 * one HTTP POST of one value a line, the player's email (the JAD's email setting) first. The reply
 * holds one row a line, its two cells split at the first '|'. Row 0 is "true" when the server
 * accepted, and its message.
 */
public final class ScoreClient
{

private final MainMidlet midlet;

public ScoreClient(MainMidlet midlet)
{
  this.midlet = midlet;
}

/**
 * Row 1 of the reply is the sent score and a text; rows 2 onward are the server's top rows (name,
 * score) pairs.
 */
public final String[][] submitScore(int score, int rows) throws IOException
{
  // The reply has rows + 2 rows: row 0 the verdict, row 1 the sent score, then the top rows.
  // Asking for 5 reads at most 7.
  return request("score", score + "\n" + rows, rows + 2);
}

public final String[][] sendInvite(String name, String email) throws IOException
{
  return request("invite", name + "\n" + email, 1);
}

private String[][] request(String action, String body, int rowCount) throws IOException
{
  // The action name is appended as is, so the score-server setting must end where a path can
  // continue.
  HttpConnection connection = (HttpConnection) Connector.open(midlet.getAppProperty("score-server") + action);
  try
  {
	connection.setRequestMethod(HttpConnection.POST);
	connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
	OutputStream os = connection.openOutputStream();
	os.write((midlet.getAppProperty("email") + "\n" + body).getBytes("UTF-8"));
	os.close();
	if (connection.getResponseCode() != HttpConnection.HTTP_OK)
	{
	  throw new IOException("HTTP " + connection.getResponseCode());
	}
	InputStream is = connection.openInputStream();
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	int b;
	while ((b = is.read()) != -1) baos.write(b);
	is.close();
	String text = new String(baos.toByteArray(), "UTF-8");
	// A refusal may be one row only; the rows it leaves out stay null.
	String[][] reply = new String[rowCount][];
	int start = 0;
	// Rows past rowCount are never read. A reply with fewer lines ends the loop early.
	for (int i = 0; (i < rowCount) && (start < text.length()); i++)
	{
	  int end = text.indexOf('\n', start);
	  // A last line with no newline runs to the end of the text.
	  if (end < 0) end = text.length();
	  String line = text.substring(start, end);
	  int bar = line.indexOf('|');
	  reply[i] = new String[] {line.substring(0, bar), line.substring(bar + 1)};
	  start = end + 1;
	}
	return reply;
  }
  finally
  {
	connection.close();
  }
}

}
