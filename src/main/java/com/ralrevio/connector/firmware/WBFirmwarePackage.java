/*
 * Splits a firmware package text file into separate line lists, one per section, and builds
 * WBFirmware objects for either the A or the B image. The file is read once, and each "; file:"
 * marker line switches which list the following lines go to. Marker lines are never handed to a
 * section. After the split, only the plain and encrypted lists of the chosen image are parsed, and
 * the two results are wrapped in a package. Either firmware may be null when its section had no
 * lines, and the whole result is null when the file cannot be read.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.io.FileReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A WBFirmwarePackage is created from a firmware file (using the factory method fromFile).
 * 
 * A package contains plain and possibly encrypted versions of the A or B firmware image.
 * 
 * The firmware file is a text file representation of the binary image. 
 */
public class WBFirmwarePackage {
    private final static Logger L = new Logger(WBFirmwarePackage.class);
    
    /**
     * Plain and encrypted images of the one image chosen in fromFile; either may be null, so
     * callers must check before use.
     */
    private final WBFirmware firmwarePlain;
    private final WBFirmware firmwareEncrypted;
    
    /**
     * Compose the firmware package from a file.
     *  
     * @param useFirmwareA if true builds a package for the 'A' firmware, otherwise for 'B'
     * @return WBFirmwarePackage, or null if the file could not be read
     */
    public static WBFirmwarePackage fromFile(final File file, final boolean useFirmwareA) {
        L.d("fromFile", file);
        
        final List<String> lines = new ArrayList<String>();
        
        // readLines fills the list in place; any result other than SUCCESS skips straight to the
        // error log and a null return.
        FileReader.ReadLinesResult result = FileReader.readLines(file, lines);
        
        if (result == FileReader.ReadLinesResult.SUCCESS) {
            // Starting in NONE means any lines before the first marker are discarded.
            WFPackageFirmwareFile currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_NONE;
            
            final List<String> firmwareA_lines = new ArrayList<String>();
            final List<String> firmwareB_lines = new ArrayList<String>();
            final List<String> firmwareAEncrypted_lines = new ArrayList<String>();
            final List<String> firmwareBEncrypted_lines = new ArrayList<String>();
            
            for (String line : lines) {
                // Empty lines are skipped here, before marker detection and routing.
                if (line.length() > 0) {
                    // New file marker?
                    if (line.startsWith("; file:")) {
                        // An empty name comes back from parseFilename when the line has extra
                        // colons; it matches no case below and so selects NONE.
                        final String currentFilename = parseFilename(line);
                        // Matching ignores case, so "FIRMWAREA" also selects the A section.
                        if (currentFilename.equalsIgnoreCase("firmwareA")) {
                            currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A;
                        } else if (currentFilename.equalsIgnoreCase("firmwareB")) {
                            currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B;
                        } else if (   currentFilename.equalsIgnoreCase("firmwareA_Encrypted")
                                   || currentFilename.equalsIgnoreCase("firmwareA_Encyrpted")) {
                            currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_A_ENCRYPTED;
                        } else if (   currentFilename.equalsIgnoreCase("firmwareB_Encrypted")
                                   || currentFilename.equalsIgnoreCase("firmwareB_Encyrpted")) {
                            currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_B_ENCRYPTED;
                        } else {
                            // An unknown name selects no section, so the lines that follow
                            // are dropped.
                            currentFile = WFPackageFirmwareFile.WF_PACKAGE_FIRMWARE_NONE;
                            L.e("fromFile unexpected file token", currentFilename);
                        }
                    } else {
                        // Lines are routed to the list of whichever section the most recent marker
                        // chose; a repeated marker for a section appends to that section's
                        // existing list.
                        switch (currentFile) {
                        case WF_PACKAGE_FIRMWARE_A:
                            firmwareA_lines.add(line);
                            break;
                        case WF_PACKAGE_FIRMWARE_B:
                            firmwareB_lines.add(line);
                            break;
                        case WF_PACKAGE_FIRMWARE_A_ENCRYPTED:
                            firmwareAEncrypted_lines.add(line);
                            break;
                        case WF_PACKAGE_FIRMWARE_B_ENCRYPTED:
                            firmwareBEncrypted_lines.add(line);
                            break;
                        case WF_PACKAGE_FIRMWARE_NONE:
                            break;
                        }
                        
                    }
                }
            }

            // Lines for both images are always collected, but only the chosen image's two lists
            // are parsed; the other image's lines are dropped.
            if (useFirmwareA) {
                L.i("fromFile creating package for firmware A");

                WBFirmware firmwareA = null;
                WBFirmware firmwareAEncrypted = null;
                
                // An empty list leaves this firmware null instead of building an empty WBFirmware,
                // so the package reports the variant as absent.
                if (firmwareA_lines.size() > 0) {
                    L.i("fromFile firmwareA (plain) supported");
                    firmwareA = new WBFirmware();
                    firmwareA.loadFromLineArray(firmwareA_lines);
                } else {
                    L.e("fromFile firmwareA (plain) not supported");
                }
                
                if (firmwareAEncrypted_lines.size() > 0) {
                    L.i("fromFile firmwareA (encrypted) supported");
                    firmwareAEncrypted = new WBFirmware();
                    firmwareAEncrypted.loadFromLineArray(firmwareAEncrypted_lines);
                } else {
                    L.e("fromFile firmwareA (encrypted) not supported");
                }
                // The package is returned even when both firmwares are null, as long as the file
                // was read.
                return new WBFirmwarePackage(firmwareA, firmwareAEncrypted );
            } else {
                L.i("fromFile creating package for firmware B");

                WBFirmware firmwareB = null;    
                WBFirmware firmwareBEncrypted = null;
                
                if (firmwareB_lines.size() > 0) {
                    L.i("fromFile firmwareB (plain) supported");
                    firmwareB = new WBFirmware();
                    firmwareB.loadFromLineArray(firmwareB_lines);
                } else {
                    L.e("fromFile firmwareB (plain) not supported");
                }
                
                if (firmwareBEncrypted_lines.size() > 0) {
                    L.i("fromFile firmwareB (encrypted) supported");
                    firmwareBEncrypted = new WBFirmware();
                    firmwareBEncrypted.loadFromLineArray(firmwareBEncrypted_lines);
                } else {
                    L.e("fromFile firmwareB (encrypted) not supported");
                }
                return new WBFirmwarePackage(firmwareB, firmwareBEncrypted );
            }

        } else {
            L.e("fromFile reading file FAILED", file, result);
        }

        // Reached only when the file read did not succeed.
        return null;
    }
    
    /**
     * Section a line belongs to while splitting the package file; NONE means the line is
     * discarded.
     */
    public static enum WFPackageFirmwareFile {
        WF_PACKAGE_FIRMWARE_NONE, 
        WF_PACKAGE_FIRMWARE_A, 
        WF_PACKAGE_FIRMWARE_B, 
        WF_PACKAGE_FIRMWARE_A_ENCRYPTED, 
        WF_PACKAGE_FIRMWARE_B_ENCRYPTED
    }
    
    /**
     * Private constructor
     */
    private WBFirmwarePackage(WBFirmware firmwarePlain, WBFirmware firmwareEncrypted) {
        // The constructor stores the given firmware objects as is; null is allowed for either one.
        this.firmwarePlain = firmwarePlain;
        this.firmwareEncrypted = firmwareEncrypted;
    }

    public WBFirmware getFirmwarePlain() {
        return firmwarePlain;
    }

    public WBFirmware getFirmwareEncrypted() {
        return firmwareEncrypted;
    }
    
    /**
     * Extracts the filename from the ; file: <filename> line.
     * 
     * @return the filename, or an empty string if the line has no single ':' separator
     */
    private static String parseFilename(String string) {
        // Default returned when the marker line cannot be split into exactly two parts.
        String result = "";
        
        String[] items = string.split(":");
        
        // For "; file: firmwareB" the split gives "; file" and " firmwareB", which trims to
        // "firmwareB"; "; file:" alone gives a single item, so the default is returned.
        if (items.length == 2) {
            result = items[1].trim();
        }
        
        return result;
    }
}
