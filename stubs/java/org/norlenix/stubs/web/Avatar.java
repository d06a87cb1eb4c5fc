/*
 * Stand-in for the avatar image service (Gravatar.URLFromHash: /avatar/<hash>?s=<size>), which can't be
 * reached from here: a PNG drawn from the hash, a mirrored 5x5 block pattern in a colour taken from the
 * hash, size s pixels (default 80).
 */
package org.norlenix.stubs.web;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class Avatar {

    public void handle(HttpExchange ex) throws IOException {
        String hash = ex.getRequestURI().getPath().substring("/avatar/".length()).replaceAll("[^0-9a-fA-F]", "");
        Map<String, String> params = WebStandIn.params(ex);
        int size = 80;
        try {
            // Sizes are held to 8..512 pixels, and a value that is not a number keeps 80; Gravatar
            // serves sizes from 1 up to 2048.
            size = Math.max(8, Math.min(512, Integer.parseInt(params.getOrDefault("s", "80"))));
        } catch (NumberFormatException ignored) {
        }
        // Every hash gets a drawn pattern, and parameters such as d and r are ignored; Gravatar
        // gives its default image for an unknown hash unless d asks for another.
        byte[] bytes = draw(hash.isEmpty() ? "0" : hash, size);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static byte[] draw(String hash, int size) throws IOException {
        int[] nibbles = new int[hash.length()];
        for (int i = 0; i < hash.length(); i++) nibbles[i] = Character.digit(hash.charAt(i), 16);
        Color color = new Color(nibble(nibbles, 0) * 16, nibble(nibbles, 1) * 16, nibble(nibbles, 2) * 16).brighter();
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(240, 240, 240));
        g.fillRect(0, 0, size, size);
        g.setColor(color);
        int cell = size / 5, margin = (size - cell * 5) / 2;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 3; col++) {
                if (nibble(nibbles, 3 + row * 3 + col) % 2 == 0) continue;
                g.fillRect(margin + col * cell, margin + row * cell, cell, cell);
                g.fillRect(margin + (4 - col) * cell, margin + row * cell, cell, cell);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static int nibble(int[] nibbles, int i) {
        return nibbles[i % nibbles.length] & 15;
    }
}
