// Stand-in for com.printer.command.EscCommand (the ESC/POS command builder of the Bluetooth
// receipt printer's SDK, not served by a Maven registry): the members the app calls. Each add...
// method appends the ESC/POS bytes of its command to the buffer returned by getCommand(), which
// the caller also fills with text bytes and sends to the printer as it is.
//   ESC a n        select justification
//   ESC ! n        select print modes (font B 0x01, emphasized 0x08, double height 0x10,
//                  double width 0x20, underline 0x80)
//   ESC t n        select character code table
//   ESC d n        print and feed n lines
//   GS v 0 m xL xH yL yH d...   print raster bit image (1 = black dot, 8 dots a byte, MSB left)

package com.printer.command;

import android.graphics.Bitmap;

import java.util.Vector;

public class EscCommand {

    public enum JUSTIFICATION {
        CENTER(1);

        private final int value;

        JUSTIFICATION(int value) {
            this.value = value;
        }

        public byte getValue() {
            return (byte) value;
        }
    }

    public enum FONT {
        FONTA(0);

        private final int value;

        FONT(int value) {
            this.value = value;
        }

        public byte getValue() {
            return (byte) value;
        }
    }

    public enum ENABLE {
        OFF(0);

        private final int value;

        ENABLE(int value) {
            this.value = value;
        }

        public byte getValue() {
            return (byte) value;
        }
    }

    public enum CODEPAGE {
        PC866(17);

        private final int value;

        CODEPAGE(int value) {
            this.value = value;
        }

        public byte getValue() {
            return (byte) value;
        }
    }

    private final Vector<Byte> command = new Vector<>(4096, 1024);

    public Vector<Byte> getCommand() {
        return command;
    }

    private void addArrayToCommand(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    public void addSelectJustification(JUSTIFICATION just) {
        addArrayToCommand(new byte[] {0x1B, 0x61, just.getValue()});
    }

    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleheight,
                                    ENABLE doublewidth, ENABLE underline) {
        int mode = font.getValue() & 0x01;
        if (emphasized.getValue() != 0) mode |= 0x08;
        if (doubleheight.getValue() != 0) mode |= 0x10;
        if (doublewidth.getValue() != 0) mode |= 0x20;
        if (underline.getValue() != 0) mode |= 0x80;
        addArrayToCommand(new byte[] {0x1B, 0x21, (byte) mode});
    }

    public void addSelectCodePage(CODEPAGE page) {
        addArrayToCommand(new byte[] {0x1B, 0x74, page.getValue()});
    }

    public void addPrintAndFeedLines(byte n) {
        addArrayToCommand(new byte[] {0x1B, 0x64, n});
    }

    public void addUserCommand(byte[] bytes) {
        addArrayToCommand(bytes);
    }

    // The image is scaled to nWidth dots (rounded up to whole bytes) keeping its aspect ratio;
    // a dot is black where the pixel is opaque and darker than mid-grey. nMode is m of GS v 0
    // (0 normal, 1 double width, 2 double height, 3 quadruple).
    public void addRastBitImage(Bitmap bitmap, int nWidth, int nMode) {
        int width = (nWidth + 7) / 8 * 8;
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);

        int bytesPerRow = width / 8;
        addArrayToCommand(new byte[] {0x1D, 0x76, 0x30, (byte) nMode,
                (byte) (bytesPerRow % 256), (byte) (bytesPerRow / 256),
                (byte) (height % 256), (byte) (height / 256)});
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < bytesPerRow; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int p = pixels[y * width + xb * 8 + bit];
                    int alpha = (p >>> 24) & 0xff;
                    int luma = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
                    if (alpha >= 128 && luma < 128) {
                        b |= 0x80 >> bit;
                    }
                }
                command.add((byte) b);
            }
        }
    }
}
