/*
 * Holds version fields as chars; toString and versionString join major, minor, build and the
 * format char with dots, leaving the vendor out, and unset fields stay zero.
 */
package com.ralrevio.connector.firmware;

class WBFirmwareInfo {
    
    public char ucMajor;
    public char ucMinor;
    public char ucBuild;
    public char ucVendor;
    public char chFormat;
        
    @Override
    public String toString() {
        String result = ucMajor + "." + ucMinor + "." + ucBuild + "." + chFormat;
        return result;
    }
    
    public String versionString() {
        return toString();
    }
    
    /*
     * Constructor 
     */
    public WBFirmwareInfo(char chFormat) {
        this.chFormat = chFormat;
    }
    
    public WBFirmwareInfo() {
    }
}
