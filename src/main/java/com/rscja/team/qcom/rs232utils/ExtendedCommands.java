/*
 * Covers codes 14 through 19 in the same way: each buildCommandN passes the payload {N, value}
 * with 0x00a1 to the inherited buildFrame, and each isResponseN accepts a reply that starts with N
 * and then 1.
 */
package com.rscja.team.qcom.rs232utils;

public class ExtendedCommands extends GpioController{
   
    /**
     * Returns false for null or for fewer than two bytes, so a one-byte reply {14} does not match;
     * only {14, 1, ...} does.
     */
    public boolean isResponse14(byte[] buffer){
        if(buffer!=null && buffer.length >= 2){
            if(buffer[0] == 14 && buffer[1] == 1) return true;
        }
        return false;
    }
    public boolean isResponse15(byte[] buffer){
        if(buffer!=null && buffer.length >= 2){
            if(buffer[0] == 15 && buffer[1] == 1) return true;
        }
        return false;
    }
    public boolean isResponse16(byte[] buffer){
        if(buffer!=null && buffer.length >= 2){
            if(buffer[0] == 16 && buffer[1] == 1) return true;
        }
        return false;
    }
    public boolean isResponse17(byte[] buffer){
        if(buffer!=null && buffer.length >= 2){
            if(buffer[0] == 17 && buffer[1] == 1) return true;
        }
        return false;
    }
    public boolean isResponse18(byte[] buffer){
        if(buffer!=null && buffer.length >= 2){
            if(buffer[0] == 18 && buffer[1] == 1) return true;
        }
        return false;
    }
    public boolean isResponse19(byte[] buffer){
        if(buffer!=null && buffer.length >= 2){
            if(buffer[0] == 19 && buffer[1] == 1) return true;
        }
        return false;
    }
    /**
     * The cast keeps only the low 8 bits of value: 5 gives payload {14, 5}, while 300 gives {14,
     * 44} and -1 gives {14, 0xFF}.
     */
    public byte[] buildCommand14(int value){
        byte[] payload = new byte[]{14,(byte)value};
        return buildFrame(0x00a1,payload);
    }
    
    public byte[] buildCommand15(int value){
        byte[] payload = new byte[]{15,(byte)value};
        return buildFrame(0x00a1,payload);
    }    
    public byte[] buildCommand16(int value){
        byte[] payload = new byte[]{16,(byte)value};
        return buildFrame(0x00a1,payload);
    }
    public byte[] buildCommand17(int value){
        byte[] payload = new byte[]{17,(byte)value};
        return buildFrame(0x00a1,payload);
    }
    public byte[] buildCommand18(int value){
        byte[] payload = new byte[]{18,(byte)value};
        return buildFrame(0x00a1,payload);
    }    
    public byte[] buildCommand19(int value){
        byte[] payload = new byte[]{19,(byte)value};
        return buildFrame(0x00a1,payload);
    }
}
