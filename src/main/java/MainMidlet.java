/*
 * Starts the app with an animated splash screen and offers a form for inviting a friend by name
 * and email. startApp gives the splash its loader thread, and the splash later stores the game
 * canvas in the game field. The form's commands return the display to that canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener { 

public Display display = Display.getDisplay(this);
public RatGameCanvas game;

public SplashCanvas splash;
/**
 * The HELP type only affects where the phone may place the command; commandAction tells the
 * commands apart by identity.
 */
public Command inviteCommand = new Command("Invite", Command.HELP, 1); 
public Command cancelCommand = new Command("Cancel", Command.CANCEL, 1); 
public TextField nameField;
public TextField emailField;
public Form inviteForm;
public String name;
public String email;

public MainMidlet()
{
	splash = new SplashCanvas(this);
	nameField = new TextField("Name", "", 32, TextField.ANY);
	emailField = new TextField("Email", "", 64, TextField.EMAILADDR);
	inviteForm = new Form("Invite a friend");
	inviteForm.append(nameField);
	inviteForm.append(emailField);
	inviteForm.addCommand(inviteCommand);
	inviteForm.addCommand(cancelCommand);
	inviteForm.setCommandListener(this);
}

public final void startApp() throws MIDletStateChangeException
{    
    // The phone calls startApp again when it resumes the game: the splash starts only the first
    // time, and the display keeps what it showed.
    if ((game != null) || (splash.loaderThread != null)) return;
    splash.loaderThread = new Thread(splash);
    splash.loaderThread.start();
    display.setCurrent(splash);
}

public final void pauseApp() {}

public final void destroyApp(boolean unconditional)
{
	// game stays null until the splash thread has built it; in that case the catch absorbs the
	// exception.
	try {game.timer.cancel();} catch (Exception e){}
	System.gc();
}

public final void commandAction(Command c, Displayable d) 
{
	if (c == inviteCommand)
	{
		name = nameField.getString();
		email = emailField.getString();
		// A blank or all-space name leaves the form on screen; the email is not checked.
		if (!name.trim().equals(""))
		{
			game.changeScreen(70);
			display.setCurrent(game);
		}
		
	}
	else if (c == cancelCommand)
	{
		display.setCurrent(game);
	}
}



}
