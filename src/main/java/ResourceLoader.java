/*
 * Loads images into static fields of RatGameCanvas, or sends a network request, on its own thread,
 * then hands control back to the canvas. run first calls releaseImages, then does the work chosen
 * by task, and ends with owner.enterScreen(task) even when an exception was thrown. Request
 * results reach the canvas through its requestFailed, replyMessage and textRows fields.
 */
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Thread 
{
private final RatGameCanvas owner;

/**
 * Chooses the work done in run and is then passed to enterScreen; task 43 changes it to 50 before
 * that call.
 */
public int task;

//Asynchronous file loader
public ResourceLoader(RatGameCanvas owner, int task)
{
  this.owner = owner;
  this.task = task;
}

public final void run() 
{
  RatGameCanvas.releaseImages();
  
	try
	{
	  //Main menu
	  if (task == 12)
	  {
	  	// Dropping the cover reference lets that image be collected before the menu images load.
	  	if (RatGameCanvas.logoImage != null) RatGameCanvas.logoImage = null; 
		if (RatGameCanvas.titleImage == null)
		{
		  RatGameCanvas.titleImage = Image.createImage("/Title.i");
		}
		if (RatGameCanvas.plateImage == null)
		{
		  RatGameCanvas.plateImage = Image.createImage("/Background.i");
		}
		if (RatGameCanvas.tileImage == null)
		{
		  RatGameCanvas.tileImage = Image.createImage("/Road.i");
		}
		
		// These heights need plateImage and tileImage to be loaded; a failed load throws here and
		// skips the rest of the branch.
		RatGameCanvas.plateHeight = RatGameCanvas.plateImage.getHeight();
		RatGameCanvas.tileHeight = RatGameCanvas.tileImage.getHeight();
	  }
	  
	  //Game
	  else if (task == 90)
	  {
		RatGameCanvas.sleep(1000);
		
		// chargeLevel steps from 0 to 5 as groups of images finish; if createImage fails, it stays
		// at the last step reached.
		RatGameCanvas.chargeLevel = 0;
		
		RatGameCanvas.chargeLevel = 1;
		
		// Each load is skipped when its field already holds an image, so images kept from an
		// earlier run are reused.
		if (RatGameCanvas.chopImage == null)
		{
		  RatGameCanvas.chopImage = Image.createImage("/Chop.i");
		}
		if (RatGameCanvas.flagImage == null)
		{
		  RatGameCanvas.flagImage = Image.createImage("/Lose.i");
		}
		
		RatGameCanvas.chargeLevel = 2;
		
		if (RatGameCanvas.windowsImage == null)
		{
		  RatGameCanvas.windowsImage = Image.createImage("/Windows.i");
		}
		if  (RatGameCanvas.heroImage == null)
		{
		  RatGameCanvas.heroImage = Image.createImage("/Hero.i");
		}
		if (RatGameCanvas.chefImage == null)
		{
		  RatGameCanvas.chefImage = Image.createImage("/Chef.i");
		}
		if (RatGameCanvas.chefChopImage == null)
		{
		  RatGameCanvas.chefChopImage = Image.createImage("/Chef2.i");
		}
		if (RatGameCanvas.itemImage == null)
		{
		  RatGameCanvas.itemImage = Image.createImage("/Item.i");
		}
		if (RatGameCanvas.tableImage == null)
		{
		  RatGameCanvas.tableImage = Image.createImage("/Table.i");
		}
		
		RatGameCanvas.chargeLevel = 3;
		
		if (RatGameCanvas.lights1Image == null)
		{
		  RatGameCanvas.lights1Image = Image.createImage("/Lights1.i");
		}
		
		RatGameCanvas.chargeLevel = 4;
	
		if (RatGameCanvas.bottleImage == null)
		{
		  RatGameCanvas.bottleImage = Image.createImage("/Bottle.i");
		}
		if (RatGameCanvas.jellyImage == null)
		{
		  RatGameCanvas.jellyImage = Image.createImage("/Jelly.i");
		}
		if (RatGameCanvas.digitImage == null)
		{
		  RatGameCanvas.digitImage = Image.createImage("/Numbers.i");
		}
		if (RatGameCanvas.tileImage == null)
		{
		  RatGameCanvas.tileImage = Image.createImage("/Road.i");
		}
		if (RatGameCanvas.lights2Image == null)
		{
		  RatGameCanvas.lights2Image = Image.createImage("/Lights2.i");
		}
		if (RatGameCanvas.topPanelImage == null)
		{
		  RatGameCanvas.topPanelImage = Image.createImage("/TopPanel.i");
		}
		if (RatGameCanvas.shadowImage == null)
		{
		  RatGameCanvas.shadowImage = Image.createImage("/Shadow.i");
		}
		if (RatGameCanvas.scoreBoxImage == null)
		{
		  RatGameCanvas.scoreBoxImage = Image.createImage("/ScoreBox.i");
		}
		
		RatGameCanvas.spriteWidth = RatGameCanvas.jellyImage.getWidth();
		RatGameCanvas.bottleWidth = RatGameCanvas.bottleImage.getWidth();
		
		RatGameCanvas.chargeLevel = 5;
	  }
	  
	  
	  else if (task == 43)
	  {
	  	try
	  	{
			// A first cell of "true" means the server accepted the score. The pending score is then
			// cleared and all scores are saved locally. Any other reply shows the message in cell
			// [0][1].
			owner.textRows = owner.scoreClient.submitScore(owner.gameData.pendingScore, 5);
			// A reply with no rows, or a null first cell, throws and falls through to the catch
			// below.
			if (owner.textRows[0][0].equals("true"))
			{
				owner.requestFailed = false; 
				owner.gameData.pendingScore = 0; 
				// The server's rows replace GameData's table, so those rows are what gets saved.
				owner.gameData.saveScores(RatGameCanvas.score, RatGameCanvas.unlockedLevels, owner.textRows);
			}
			else
			{
				owner.requestFailed = true;
				owner.replyMessage = owner.textRows[0][1];
			}
	  	}
	  	catch (Exception ex)
	  	{
	  		owner.requestFailed = true;
	  		// Any exception during the request shows text 7 from allTexts.
	  		owner.replyMessage = RatGameCanvas.allTexts[7];
	  	}
	  	// The next screen is 50 whether or not the submit succeeded.
	  	task = 50;
	  }
	  else if (task == 70)
	  {
		  try
		  {
				// Name and email are the values read from the invite form when its Invite command
				// fired.
				String[][] response = owner.scoreClient.sendInvite(owner.midlet.name, owner.midlet.email);
				owner.requestFailed = true;
				// requestFailed stays true unless the reply says "true". response[0][1] is shown
				// either way.
				if (response[0][0].equals("true"))
					owner.requestFailed = false;
				owner.replyMessage = response[0][1];
		  }
		  catch (Exception ex)
		  {
	  		owner.requestFailed = true;
	  		owner.replyMessage = RatGameCanvas.allTexts[7];
		  }
	  }
	}
	catch (Exception e){}
  // This call runs on the loader thread, not on the UI thread.
  owner.enterScreen(task);
}
}
