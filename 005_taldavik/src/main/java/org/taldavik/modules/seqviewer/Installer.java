/*
 * On module restore, logs each installed font whose name, font name or family contains "biofont"
 * in any letter case, then registers the bundled Biofont faces if no font family named exactly
 * "Biofont" is available. The regular and bold TrueType files are located through
 * InstalledFileLocator under fonts/, created with Font.createFont and registered with the local
 * graphics environment. isBiofontInstalled is consulted before and after loading, and I/O or
 * font-format errors and refused registrations are logged at INFO level rather than stopping
 * startup.
 */
package org.taldavik.modules.seqviewer;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.modules.InstalledFileLocator;
import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {

    private static final Logger logger = Logger.getLogger(Installer.class.getName());
    private final String fontName = "Biofont";
    @SuppressWarnings("null")
    @Override

    public void restored() {
		File f = null;
                GraphicsEnvironment ge;
                Font[] arrayFonts = (ge = GraphicsEnvironment.getLocalGraphicsEnvironment()).getAllFonts();
		StringBuilder formatString;
                String formattedString;

                logger.log(Level.INFO, "LOGGING BIOFONT");
		//debugging
                for(Font ft: arrayFonts) {
                        formatString = new StringBuilder("Name: ");
                        formatString.append(ft.getName());
                        formatString.append("\t FontName: ");
                        formatString.append(ft.getFontName());
                        formatString.append("\t Font Family: ");
                        formatString.append(ft.getFamily());

                        formattedString = formatString.toString();
                        formattedString = formattedString.toLowerCase();

                        if( formattedString.contains("biofont") ) {
                                logger.log(Level.INFO, formatString.toString());
                        }
                }
		logger.log(Level.INFO, "LOGGING DONE");

		// Loading is skipped when the family is already available, so an installed Biofont is used
		// as it is.
		if(!isBiofontInstalled()) {
				Font defaultFont = null;
		        f = InstalledFileLocator.getDefault().locate("fonts/Biofont.ttf", "", false);

	            if (f == null) {
	              logger.info("Biofont.ttf file not located");
	            } else {
	            	try{
	            		ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	            	    defaultFont = Font.createFont(Font.TRUETYPE_FONT, f);
	            	    if(defaultFont  == null) {
	            	    	logger.info("Biofont creation as failed");
	            	    }
	            	    
						// registerFont returns false when the environment does not take the font,
						// for instance when a font with the same name is already registered; that
						// outcome is only logged.
						boolean biofontRegistered = ge.registerFont(defaultFont);
						if(!biofontRegistered) {
							logger.info("Biofont registration as failed");
						}
			    		// The bold face is tried only once the regular file was created without an
			    		// exception; an exception from the regular file jumps straight to the
			    		// catch blocks and skips it.
			    		File f2 = InstalledFileLocator.getDefault().locate("fonts/Biofontbd.ttf", "", false);
				        boolean boldfontregistered = ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, f2));
				        if(!boldfontregistered) {
				        	logger.info("Biofont Bolt registration has failed");
				        }
				    } catch(java.io.IOException exc){
	                    logger.log(Level.INFO,"IOException loading biofont in sequence viewer",exc);
	                }catch(java.awt.FontFormatException frmexc) {
	                	logger.log(Level.INFO,"Font Exception loading biofont in sequence viewer",frmexc);
	                }
	              }		
		}else{
				logger.info("Biofont found on this machine");
		}
		
		//check again
		if(!isBiofontInstalled()) {
			logger.info("Biofont did not load properly");
		}
    }
    
    private static boolean isBiofontInstalled() {
        boolean biofontFound = false;

        GraphicsEnvironment env = null;
        String[] fonts = (env = GraphicsEnvironment.getLocalGraphicsEnvironment()).getAvailableFontFamilyNames();
        char initChar;

        for (String fontFamilyName : fonts) {
            // A cheap first-character test filters out most names before the full equality check;
            // matching is exact and case-sensitive.
            if ((initChar = fontFamilyName.charAt(0)) == 'B'){
                if (fontFamilyName.equals("Biofont")) {
                    biofontFound = true;
                    break;
                }
            }
        }
        return biofontFound;
    }
    
}
