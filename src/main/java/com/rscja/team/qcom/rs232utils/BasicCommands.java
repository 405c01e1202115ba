/*
 * Pairs builders and checks for codes 16 and 17: each builder passes the payload {code, value}
 * with 0x00a1 to the inherited buildFrame, and each check accepts a reply whose first two bytes
 * are that code followed by 1.
 */
package com.rscja.team.qcom.rs232utils;

public class BasicCommands extends GpioController {

    public BasicCommands() {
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
    public byte[] buildCommand16(int value){
        byte[] payload = new byte[]{16,(byte)value};
        return buildFrame(0x00a1,payload);
    }
    public byte[] buildCommand17(int value){
        byte[] payload = new byte[]{17,(byte)value};
        return buildFrame(0x00a1,payload);
    }
}
