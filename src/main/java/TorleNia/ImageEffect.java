/*
 * MIDlet entry point. startApp only builds an AdCanvas with a zone id and the show-at-start and
 * mandatory-view settings. startMainApp creates the MainCanvas, shows it and runs it on its own
 * thread. resumeMainApp clears the canvas's camera and capture fields, reloads the like icon, and
 * shows the menu screen with AppState.state set to 7.
 */
package TorleNia;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AdCanvas;
import unnamed.MainMidlet;

public class ImageEffect extends MIDlet implements MainMidlet{
	private MainCanvas mainApplicationCanvas;
	public ImageEffect() {
	}
	
	public void startApp() {
		Hashtable values = new Hashtable();
		values.put("zoneId", "YOUR_ZONE_ID");
		values.put("showAt", "start");
		values.put("viewMandatory", "true");
		new AdCanvas(this, values); // passing the values to `AdCanvas` class
	}
	public void pauseApp() {
		}
	public void destroyApp(boolean unconditional) {}
	public void constructorMainApp() {
	}
	public void startMainApp() {
		 mainApplicationCanvas = new MainCanvas(this);
		 
		  Display.getDisplay(this).setCurrent(mainApplicationCanvas);
		  new Thread(mainApplicationCanvas).start();
	}
	public void resumeMainApp() 
	{
		 // mainApplicationCanvas is assigned only in startMainApp, so that method must have run
		 // before this one.
		 mainApplicationCanvas.running = false;
	        mainApplicationCanvas.resultText = null;
	        mainApplicationCanvas.cameraTimer.reset();
	        mainApplicationCanvas.frameImage= null;
	        mainApplicationCanvas.snapshotCache=null;
	        mainApplicationCanvas.previewState=null;
	        mainApplicationCanvas.captureCallback=null;
	        mainApplicationCanvas.pixelBuffer=null;
	        mainApplicationCanvas.resumeTimer.reset();	       
	        try {
				mainApplicationCanvas.likeIcon=Image.createImage("/like.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
	        AppState.state=7;
	        Display.getDisplay(this).setCurrent(mainApplicationCanvas.menuScreen);
		
	}
}
