/*
 * Plays a logo animation and then shows a cover image with a loading bar, on a Nokia full-screen
 * canvas. run, started by MainMidlet, moves logoOffset and repaints; paint reads logoOffset,
 * loading and progress. When the animation ends, run builds the game canvas and asks it for screen
 * 11.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends FullCanvas implements Runnable {

public MainMidlet midlet;

public Thread loaderThread;

public Image logo;
public int progress = 0;
/**
 * Eight logo copies are drawn this many pixels off centre; the value runs from 12 down to 0, then
 * up to 24.
 */
public int logoOffset = 12;
public boolean logoReversed = false;
public boolean loading = false;

public SplashCanvas(MainMidlet midlet)
{
	this.midlet = midlet;
	try
	{
		if (logo == null) logo = Image.createImage("/CompanyLogo.i");
		if (RatGameCanvas.logoImage == null) RatGameCanvas.logoImage = Image.createImage("/Cover.i");
	}
	catch (Exception e){}
}

public final void paint(Graphics g)
{
  g.setColor(255,255,255);
  g.fillRect(0, 0, getWidth(), getHeight());
	  
	  // Offsets 19 to 23 match neither branch, so only the white fill shows.
	  if (loading)
	  {
		  g.drawImage(RatGameCanvas.logoImage, 64, 0, Graphics.HCENTER | Graphics.TOP);
		  
		    g.setColor(0, 0, 0);
		    g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		    g.fillRect(getWidth() / 2 - 51 - 1, getHeight() - 14 - 1, 104, 9);
		    g.setColor(255, 255, 255);
		    g.fillRect(getWidth() / 2 - 51, getHeight() - 14, 102, 7);
		    g.setColor(155, 155, 155);

		    // At progress 100 the grey fill covers 100 of the 102 white pixels, which takes ten
		    // calls of advanceProgress.
		    g.fillRect(getWidth() / 2 - 50, getHeight() - 13, progress, 5);
	  }
	  else if (logoOffset <= 18)
	  {
		  // The copies are centred on the fixed point 64, not on the canvas width.
		  g.drawImage(logo, 64 - logoOffset, 64 + logo.getHeight()/2, Graphics.HCENTER | Graphics.BOTTOM);
		  g.drawImage(logo, 64 + logoOffset, 64 + logo.getHeight()/2, Graphics.HCENTER | Graphics.BOTTOM);
		  g.drawImage(logo, 64, 64 + logo.getHeight()/2 - logoOffset, Graphics.HCENTER | Graphics.BOTTOM);
		  g.drawImage(logo, 64, 64 + logo.getHeight()/2 + logoOffset, Graphics.HCENTER | Graphics.BOTTOM);
		  g.drawImage(logo, 64 - logoOffset, 64 + logo.getHeight()/2 - logoOffset, Graphics.HCENTER | Graphics.BOTTOM);
		  g.drawImage(logo, 64 - logoOffset, 64 + logo.getHeight()/2 + logoOffset, Graphics.HCENTER | Graphics.BOTTOM);
		  g.drawImage(logo, 64 + logoOffset, 64 + logo.getHeight()/2 - logoOffset, Graphics.HCENTER | Graphics.BOTTOM);
		  g.drawImage(logo, 64 + logoOffset, 64 + logo.getHeight()/2 + logoOffset, Graphics.HCENTER | Graphics.BOTTOM);
	  }
}

public final void run()
{
 while (!logoReversed)
 {
   // At 83 ms a step, going from 12 to 0 takes about one second, and then the logo holds for two
   // seconds.
   logoOffset--;
   if (logoOffset <= 0)
   {
	 logoOffset = 0; 
	 repaint();
	 RatGameCanvas.sleep(2000);
     logoReversed = true;
   }
    
   repaint();
   RatGameCanvas.sleep(83);
 }
 
 while (logoReversed)
 {
   logoOffset++;
   if (logoOffset >= 24)
   {
	 logoOffset = 24; 
	 // Clearing the flag ends this loop after one more repaint, which is drawn as the loading
	 // screen.
	 logoReversed = false;
	 loading = true;
   }
    
   repaint();
   RatGameCanvas.sleep(83);
 }
 
 midlet.game = new RatGameCanvas(midlet);
 midlet.game.changeScreen(11);
 System.gc();
}

public final void advanceProgress()
{
  //Increase loading meter
  if (progress < 100) progress = progress + 10;
  
  repaint();
  // serviceRepaints paints at once, so the bar moves even while the caller keeps its thread busy.
  this.serviceRepaints();
}

}
