/*
 * Stand-in server (stubs/server): draws the seeded face pictures (simple geometric "faces", no
 * real people) into stubs/server/faces/. face_zhangsan.png and face_lisi.png are registered in
 * seed.json; stranger.png is registered nowhere (a face that must not match).
 * Run: java -cp <classes> stubs.server.MakeFaces [dir]
 */
package stubs.server;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public final class MakeFaces {
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/server/faces");
        dir.mkdirs();
        // a light round face on a dark blue ground
        draw(dir, "face_zhangsan.png", new Color(20, 30, 80), new Color(250, 220, 120), new Color(40, 40, 40), true);
        // a dark square face on a white ground
        draw(dir, "face_lisi.png", new Color(250, 250, 250), new Color(110, 20, 20), new Color(240, 240, 240), false);
        // a mid-grey ground split by a black band: matches neither
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(150, 150, 150));
        g.fillRect(0, 0, 160, 160);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 160, 60);
        g.setColor(Color.WHITE);
        g.fillOval(50, 80, 60, 60);
        g.dispose();
        ImageIO.write(img, "png", new File(dir, "stranger.png"));
    }

    private static void draw(File dir, String name, Color ground, Color face, Color features, boolean round) throws IOException {
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(ground);
        g.fillRect(0, 0, 160, 160);
        g.setColor(face);
        if (round) g.fillOval(20, 15, 120, 130);
        else g.fillRoundRect(25, 20, 110, 120, 20, 20);
        g.setColor(features);
        g.fillOval(50, 55, 16, 12);
        g.fillOval(94, 55, 16, 12);
        g.setStroke(new BasicStroke(5));
        g.drawArc(55, 80, 50, 35, 200, 140);
        g.dispose();
        ImageIO.write(img, "png", new File(dir, name));
    }
}
