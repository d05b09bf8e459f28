/*
 * Checks an 8-byte report on channel 1 or 2, then maps its hat, twelve button bits and two axes
 * into the shared TomateReport; neutral tells whether that state is at rest.
 */
package com.lorrorex.games;

final class TwinReport {
    // Wire button bit for each entry of TomateReport.BITS.
    static final int[] WIRE_BITS = {1<<2,1<<1,1<<3,1,1<<4,1<<5,1<<6,1<<7,1<<8,1<<9,1<<10,1<<11};
    final TomateReport common = new TomateReport();
    int channel;
    boolean read(byte[] report) {
        if (report==null || report.length!=8 || (report[0]!=1 && report[0]!=2) || report[7]!=0) return false;
        int hat=report[5]&0x0f;
        // Every check runs before any field is written, so a rejected report leaves the previous
        // state; 15 is the centred hat.
        if (hat>7 && hat!=15) return false;
        channel=report[0]; common.hidButtons=false; common.hat=hat;
        common.buttons=0;
        // Byte 5 = 0x3F gives hat 15 and wire bits 1 and 2, setting BITS[3] and BITS[1].
        int bits=((report[5]&0xff)>>>4)|((report[6]&0xff)<<4);
        for(int i=0;i<12;i++) if((bits&WIRE_BITS[i])!=0) common.buttons|=TomateReport.BITS[i];
        // Slots 2 and 3 always read as centred.
        common.raw[0]=report[3]&0xff; common.raw[1]=report[4]&0xff; common.raw[2]=128; common.raw[3]=128;
        common.raw[4]=(bits&64)!=0?255:0; common.raw[5]=(bits&128)!=0?255:0; return true;
    }
    /**
     * Allows 26 either side of centre 128.
     */
    boolean neutral() { if(common.buttons!=0||common.hat!=15) return false; for(int a=0;a<4;a++) if(Math.abs(common.raw[a]-128)>26) return false; return true; }
}
