import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

public class Shot {
    static void save(String path) throws Exception {
        Object emu = org.microemu.MIDletBridge.getMicroEmulator();
        Field f = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        org.microemu.EmulatorContext c = (org.microemu.EmulatorContext) f.get(emu);
        Object img = c.getDisplayComponent().getDisplayImage();
        java.awt.Image awt = (java.awt.Image) img.getClass().getMethod("getImage").invoke(img);
        int w = awt.getWidth(null), h = awt.getHeight(null);
        BufferedImage big = new BufferedImage(w * 2, h * 2, BufferedImage.TYPE_INT_RGB);
        big.getGraphics().drawImage(awt, 0, 0, w * 2, h * 2, null);
        javax.imageio.ImageIO.write(big, "png", new java.io.File(path));
    }
}
