package TorleNia;

import javax.microedition.lcdui.Image;

 final class SnapshotThread extends Thread {
    private final MainCanvas canvas;

    public SnapshotThread(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        MainCanvas c = this.canvas;
        try {
            // null asks for the camera's default snapshot format.
            byte[] snap = c.videoControl.getSnapshot( null );

            if (snap != null) {
                c.capturedImage = Image.createImage( snap, 0, snap.length );
            }

            // Release camera
            c.player.close();
            c.player = null;
            c.videoControl = null;
		
		    // State 5 is only set when a snapshot was decoded.
		    if (c.capturedImage != null) {
                AppState.state = 5;
            }
        } catch (Exception ex) {
            
        	   // On failure any captured image is cleared, so no earlier picture remains.
        	   AppState.message = "Please Allow Camera to  take Picture";
			c.player.close();
			c.player = null;
			c.videoControl = null;
			c.capturedImage=null;
			AppState.state=10;
        }
    }
}
