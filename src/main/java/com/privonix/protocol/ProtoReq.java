/*
 * Turns two requests for the native core into little-endian byte arrays. Each getBytes hands its
 * fields to the private Packer in a fixed order, so a reader must take them back in exactly that
 * order, as PlatformManagerTest does with a ByteBuffer. Numbers take the width given at each call.
 * Strings take a 2-byte length and then UTF-8 bytes, and a null string is written as an empty one.
 */
package com.privonix.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ProtoReq {
    public static class PlatformSystemInfoReq {
        public byte platform;
        public int netType;
        public int mnc;
        public int mcc;
        public int appKey;
        public String deviceInfo;
        public String phoneModel;
        public String systemVer;
        public String macaddr;
        public String appVer;
        public String logFilePath;
        public long terminalType;
        public boolean needAutoSubOnlineStatBC;

        public byte[] getBytes() {
            // The five numbers come first, taking 1+4+4+4+4 = 17 bytes, which is why the test
            // jumps to position 17 to reach the strings. Six strings follow, then an 8-byte
            // terminal type and one byte that is 1 for true and 0 for false.
            return new Packer().num(platform, 1).num(netType, 4).num(mnc, 4).num(mcc, 4).num(appKey, 4)
                    .str(deviceInfo).str(phoneModel).str(systemVer).str(macaddr).str(appVer).str(logFilePath)
                    .num(terminalType, 8).num(needAutoSubOnlineStatBC ? 1 : 0, 1).bytes();
        }
    }

    public static class PlatformConfigInfoReq {
        public byte mode;
        public String apIp;
        public int apPort;

        public void addApInfo(byte mode, String ip, String port) {
            this.mode = mode;
            this.apIp = ip;
            // The port arrives as text and is trimmed first, so " 8080 " parses to 8080.
            // Non-numeric text throws NumberFormatException, and a null port throws
            // NullPointerException.
            this.apPort = Integer.parseInt(port.trim());
        }

        public byte[] getBytes() {
            return new Packer().num(mode, 1).str(apIp).num(apPort, 4).bytes();
        }
    }

    // Little-endian packing: numbers in their size, strings as a 2-byte length and UTF-8 bytes.
    private static class Packer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Packer num(long value, int size) {
            for (int i = 0; i < size; i++) {
                // write keeps only the low 8 bits, so shifting by 8*i emits byte i, least
                // significant first. For example, 8080 (0x1F90) with size 4 gives 0x90, 0x1F, 0,
                // 0. Bits beyond size bytes are dropped.
                out.write((int) (value >>> (8 * i)));
            }
            return this;
        }

        Packer str(String s) {
            byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
            // The length counts UTF-8 bytes rather than chars, and only its low 16 bits are kept.
            num(b.length, 2);
            out.write(b, 0, b.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
