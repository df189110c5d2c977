/*
 * Takes one camera snapshot on its own thread. On success it stores the decoded picture in
 * canvas.capturedImage, closes and clears the player, and sets state 5. On any exception it sets
 * an error message, clears the camera fields and capturedImage, and sets state 10.
 */
package TorleNia;

import javax.microedition.lcdui.Image;

 final class SnapshotThread extends Thread {
    private final MainCanvas canvas;

    public SnapshotThread(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            byte[] snap = canvas.videoControl.getSnapshot( null );

            if (snap != null) {
                canvas.capturedImage = Image.createImage( snap, 0, snap.length );
            }

            // Release camera
            canvas.player.close();
            canvas.player = null;
            canvas.videoControl = null;
		
		    if (canvas.capturedImage != null) {
                AppState.state = 5;
            }
        } catch (Exception ex) {
            
        	   AppState.message = "Please Allow Camera to  take Picture";
			canvas.player.close();
			canvas.player = null;
			canvas.videoControl = null;
			canvas.capturedImage=null;
			AppState.state=10;
        }
    }
}
