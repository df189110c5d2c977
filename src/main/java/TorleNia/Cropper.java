package TorleNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fits a picture to the frame of AppState's screen size: centred, cut where it is larger.
 */
final class Cropper {
    private Image source;
    private Image frame;

    /**
     * Returns the frame for picture, made once for each new picture.
     */
    Image fit(Image picture) {
        if (picture != source) {
            frame = Image.createImage(AppState.screenWidth, AppState.screenHeight);
            frame.getGraphics().drawImage(picture, AppState.screenWidth / 2, AppState.screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
            source = picture;
        }
        return frame;
    }

    /**
     * Forgets the last picture and its frame.
     */
    void reset() {
        source = null;
        frame = null;
    }
}
