/*
 * A full-screen loading screen driven by its own run loop, which repaints every 200 ms until
 * TankMidlet.progress reaches 100 and then drops its images. Progress rises by 12 per frame while
 * it is below 80. paint shows a progress bar with the logo in stage 0 and the sprite image in
 * stage 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingCanvas extends Canvas implements Runnable {
    private Image logoImage;
    private Image spriteImage;
    private int frameCount;
    private int progressStage;

    public final void run() {
        while (TankMidlet.progress < 100) {
            repaint();
            serviceRepaints();
            frameCount++;
            // From 0 the steps run 12, 24 ... 84. Once progress is 80 or more, this loop stops
            // raising it and keeps repainting until progress reaches 100.
            if (TankMidlet.progress < 80) TankMidlet.progress += 12;
            // Equality holds only on the eighth frame, so the stage moves from 0 to 1 once.
            if (frameCount == 8) progressStage++;
            try { Thread.sleep(200L); } catch (Exception ignored) {}
        }
        releaseImages();
    }

    public LoadingCanvas() {
        frameCount = 0;
        setFullScreenMode(true);
        try {
            logoImage = Image.createImage("/logo1.png");
            spriteImage = Image.createImage("/sp.png");
        } catch (Exception ignored) {
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 220);
        switch (progressStage) {
            case 0:
                graphics.setColor(255, 0, 0);
                graphics.drawString("载入中....", 40, 85, 20);
                graphics.drawRect(30, 100, 80, 5);
                graphics.setColor(0, 255, 0);
                // Bar width scales 78 pixels by the percentage: progress 48 gives 78*48/100 = 37.
                graphics.fillRect(31, 101, 78 * TankMidlet.progress / 100, 4);
                graphics.drawImage(logoImage, 88, 104, 3);
                return;
            case 1:
                graphics.setColor(0, 255, 0);
                graphics.drawImage(spriteImage, 88, 104, 3);
                return;
        }
    }

    private void releaseImages() {
        logoImage = null;
        spriteImage = null;
    }
}
