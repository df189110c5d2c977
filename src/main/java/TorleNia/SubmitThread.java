/*
 * Runs the submit step off the UI thread and reports the result through the canvas and AppState.
 * When a saved URL exists, it sets uploading and calls onSubmitSuccess. Any exception sets failed
 * and clears uploading and finished.
 */
package TorleNia;

/**
 * Builds the request URL in two steps, stores it and the user's id in LevelLockStore, then calls
 * the server.
 */
final class SubmitThread extends Thread {
    private final MainCanvas canvas;

    SubmitThread(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {

            canvas.intermediateUrl = MainCanvas.factory.getService().buildUrl(
                    canvas.baseUrl,
                    canvas.tokenKey,
                    canvas.requestParams
                );

            canvas.resolvedUrl = MainCanvas.factory.getService().buildUrl(
                    canvas.intermediateUrl,
                    canvas.tokenKey,
                    canvas.tokenValue
                );

            // savedUrl is read back through LevelLockStore's cache of slot 0.
            LevelLockStore.saveSlot(0, canvas.resolvedUrl);
            canvas.savedUrl = LevelLockStore.getSlot(0);

            canvas.serverResponse = MainCanvas.factory.getService().request(canvas.savedUrl);

            // The user's id is stored only for a valid response.
            if (canvas.serverResponse.isValid()) {
                LevelLockStore.saveSlot(1, canvas.serverResponse.user.id);
                canvas.savedUserId = LevelLockStore.getSlot(1);
            }

            // The success path needs a saved URL; without one the flags are left unchanged.
            if (canvas.savedUrl != null) {
                AppState.uploading = true;
                canvas.onSubmitSuccess();
            }

        } catch (SecurityException s) {
            AppState.failed = true;
            AppState.uploading = false;
            AppState.finished = false;
  } catch (Exception e) {
            
            AppState.failed = true;
            AppState.uploading = false;
            AppState.finished = false;
        
        }
    }
}
