/*
 * Lets the user walk the device's file system and pick a picture to hand to the main canvas.
 * browse() works from the shared fields currentPath and selectedName. With no path it lists the
 * filesystem roots. For a folder it lists the folder's entries. For a file it decodes the image,
 * stretches it to the screen size and shows it on a Form. commandAction handles commands from both
 * the list and that Form, using showingForm to tell them apart: Back moves up a folder, and Ok
 * passes the image to MainCanvas and sets AppState.state to 5.
 */
package TorleNia;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * File browser component.
 */
public final class FileBrowser extends List implements CommandListener {
    /**
     * currentPath is compared with this URL to tell when the user is at the top level.
     */
    private String rootUrl = "file:///";
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command okCommand = new Command("Ok", Command.OK, 1);
    /**
     * null means the next browse lists the filesystem roots; otherwise it is a folder URL ending
     * in '/' that entry names are appended to.
     */
    private String currentPath = null;
    /**
     * Name picked from the list and appended to currentPath. browse clears it once the target
     * turns out to be a folder, but keeps it for a file, where it titles the Form.
     */
    private String selectedName = null;
 
    private FileConnection connection = null;
 
    private MIDlet midlet;
    private MainCanvas mainCanvas;
	private Image image;
	/**
	 * Kept so that the finally block in browse and the Ok handler can close the picture's stream.
	 */
	private InputStream stream;
	/**
	 * True while one of browse's Forms is current. commandAction uses it to tell which screen a
	 * command came from, since the list and the Forms share this listener.
	 */
	private boolean showingForm;
	private int [] pixels;
	private int [] scaledPixels;
	private Form form;
    /**
     * Create file browser component.
     * 
     * @param midlet
     *            MIDlet
     */
    public FileBrowser(MIDlet midlet,MainCanvas mainCanvas) {
        // IMPLICIT makes a selection arrive in commandAction as List.SELECT_COMMAND.
        super("File List", Choice.IMPLICIT);


        addCommand(backCommand);
        this.setCommandListener(this);
        this.midlet = midlet;
        this.mainCanvas=mainCanvas;
        
        // currentPath is still null here, so this lists the roots and makes the list current; if
        // listing fails, it returns to the main canvas with state 10.
        browse();
    }

    /**
     * Browse the file directory.
     */
    private void browse() {
        if (currentPath == null) {
            try {
                Enumeration roots = FileSystemRegistry.listRoots();

                currentPath = rootUrl;
                this.setTitle(currentPath);

                while (roots.hasMoreElements()) {
                    this.append((String) roots.nextElement(), null);
                }

                Display.getDisplay(midlet).setCurrent(this);
            } catch (Exception e) {
               
            	AppState.message="Please allow to read file directory";
            	AppState.state=10;
            	Display.getDisplay(midlet).setCurrent(mainCanvas);
               
            }
        } else {
        	 if (selectedName != null) {
                 setTitle(currentPath + selectedName);
             } else {
                 setTitle(currentPath );
             }

            try {
                if (selectedName != null) {
                    connection = (FileConnection) Connector.open(currentPath + selectedName,
                            Connector.READ);
                } else {
                    connection = (FileConnection) Connector.open(currentPath,
                            Connector.READ);
                }

                if (connection.isDirectory()) {
                    if (selectedName != null) {
                        currentPath += selectedName;
                        selectedName = null;
                    }

                    // commandAction empties the list with deleteAll before each browse, so these
                    // entries replace the old ones.
                    Enumeration filelist = connection.list();

                    while (filelist.hasMoreElements()) {
                        this.append((String) filelist.nextElement(), null);
                    }

                    Display.getDisplay(midlet).setCurrent(this);

                    try {
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                	try{
                		 connection.close();
                		 // The connection used for the directory check is closed and the same file
                		 // URL is opened again; its stream is kept in the field.
                		 connection = (FileConnection) Connector.open(currentPath + selectedName,
                                 Connector.READ);
                    	
                		  stream =connection.openInputStream();
                    	
                   	 image=Image.createImage(stream);
                   	
                   	// A full-size ARGB copy is made first, so a picture too big for memory throws
                   	// OutOfMemoryError, which the handler below turns into a message Form.
                   	pixels =new int[ image.getHeight()* image.getWidth()];
                   	scaledPixels=new int [AppState.screenWidth*AppState.screenHeight];
                 image.getRGB(pixels, 0, image.getWidth(), 0,0, image.getWidth(), image.getHeight());
                 // Stretched to the screen size from AppState, ignoring the picture's aspect
                 // ratio.
                 scaledPixels = scalePixels(pixels,image.getWidth(), image.getHeight(), AppState.screenWidth, AppState.screenHeight);
                 // The shown image always has the screen's size, with alpha processing on.
                 image=Image.createRGBImage(scaledPixels, AppState.screenWidth, AppState.screenHeight, true);
                 // Only this success path adds the Ok command, so Ok is offered only when an image
                 // was decoded.
                 form=new Form(selectedName);
                 form.append(image);
                   	form.addCommand(backCommand);
                	 form.addCommand(okCommand);
                      form.setCommandListener(this);
                		
                   	 showingForm=true;
                    Display.getDisplay(midlet).setCurrent(form);
                	}
                	catch(OutOfMemoryError o){
                		String text="Image Too large to open";
                		form=new Form(selectedName);
                		form.append(text);
                		form.addCommand(backCommand);
                	
                		 form.setCommandListener(this);
                		  showingForm=true;
                		Display.getDisplay(midlet).setCurrent(form);
                	}
                	catch(IOException i){
                		String text="Image either too large to open or of unsupported format";
                		form=new Form(selectedName);
                		form.append(text);
                		form.addCommand(backCommand);
                	
                		 form.setCommandListener(this);
                		  showingForm=true;
                		Display.getDisplay(midlet).setCurrent(form);
                	}
                	finally {
                		// The picture is read by now, whatever came of it, so its file is closed.
                		try {
                			connection.close();
                			connection = null;
                			stream.close();
                		} catch (Exception e) {
                		}
                	}
                }
            } catch (Exception e) {
            	// A folder or root that cannot be opened lands here with currentPath unchanged and
            	// selectedName still set.
            	String str="Please allow to read file directory "+e;
            	 form=new Form(selectedName);
         		form.append(str);
         		form.addCommand(backCommand);
         	
         		 form.setCommandListener(this);
         		  showingForm=true;
         		Display.getDisplay(midlet).setCurrent(form);
            }

           
        }
    }
    /**
     * Nearest-neighbour sampling to a scaledWidth x scaledHeight grid, ignoring aspect ratio. The
     * source column is x * width / scaledWidth and the row is y * height / scaledHeight. For a
     * 480x640 image scaled to 240x320, output (100, 50) reads source (200, 100).
     */
    private static int[] scalePixels(int[] pixels, int width, int height, int scaledWidth, int scaledHeight) {
		  int[] pix = new int[scaledWidth*scaledHeight];
		  int target = 0;
		  for(int y = 0; y < scaledHeight; y++) {
			  int y1 = y * height / scaledHeight;
	    	  for(int x = 0; x < scaledWidth; x++) {
	    		  int x1 = x * width / scaledWidth;
	    		  // y1 and x1 stay below height and width, since y < scaledHeight gives y * height
	    		  // / scaledHeight < height; the source is indexed row by row with width as the
	    		  // stride.
	    		  pix[target++] = pixels[ width * y1 + x1];
	    	  }
		  }
		  return pix;
    }

	public final void commandAction(Command c, Displayable d) {
		
		if (showingForm){
			if (c == backCommand) {
				showingForm=false;
				selectedName=null;
				image=null;
				pixels=null;
				scaledPixels=null;
				 Display.getDisplay(midlet).setCurrent(this);
				// currentPath is still the folder that held the picture, so this lists that
				// folder's parent.
				if (!currentPath.equals(rootUrl)) {
                    int index = currentPath.lastIndexOf('/', currentPath.length() - 2);
                    currentPath = currentPath.substring(0, index + 1);
                    
                    if (currentPath.equals(rootUrl)) {
                        currentPath = null;
                    }
                    
                    form.deleteAll();
                    this.deleteAll();
                    browse();
				} else {
					// A root that could not be opened leaves the roots to list again.
					currentPath = null;
					browse();
				}
			}			
			if(c==okCommand){
				 try{
					 // The cropper and uploader are reset only when both exist.
					 if(mainCanvas.uploader!=null&& mainCanvas.cropper!=null){
						 mainCanvas. cropper.reset();
					
			             mainCanvas. uploader.reset();
					 }
					mainCanvas. capturedImage=image;
					// Clearing the path makes the next browse start again from the roots.
					currentPath=null;
					 image=null;
					 pixels=null;
					 scaledPixels=null;
					 // If closing the stream throws, the lines after it are skipped and the Form
					 // stays current.
					 stream.close();
					
					showingForm=false;
					form.deleteAll();
				// State 5 is the same state SnapshotThread sets once capturedImage holds a camera
				// picture.
				AppState.state=5;
					Display.getDisplay(midlet).setCurrent(mainCanvas);
					
				
				 }
			
				 catch(IOException i){
					 i.printStackTrace();
				 }
				
			
				 
			}
			 }
		else{
		// browse appends the chosen name to currentPath and lists into this same List, so the list
		// is emptied first.
		if (c == List.SELECT_COMMAND) {
            selectedName = this.getString(this.getSelectedIndex());
          
            this.deleteAll();
            browse();
        }

        if (c == backCommand) {
            // At the roots list, Back leaves the browser for the main canvas.
            if (!currentPath.equals(rootUrl)) {
                int index = currentPath.lastIndexOf('/', currentPath.length() - 2);
                currentPath = currentPath.substring(0, index + 1);
                
                if (currentPath.equals(rootUrl)) {
                    currentPath = null;
                }
                
                
                this.deleteAll();
                browse();
            } else {
                Display.getDisplay(midlet).setCurrent(mainCanvas);
            }
        }
	}
	}
	 
}
