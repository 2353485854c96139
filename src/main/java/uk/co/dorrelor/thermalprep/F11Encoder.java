/*
 * Builds the byte stream for an F11 print job. job checks density and paper type, then joins setup
 * packets, the output of image and a feed packet. image builds a Huffman tree over all row bytes
 * and sends the tree's preorder and inorder traversals as a description packet. It then sends one
 * packet of bit-packed codes per row, between a start packet and an end packet. Every packet goes
 * through packet, which adds a fixed header, two lengths and a trailing CRC.
 */
package uk.co.dorrelor.thermalprep;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Encodes F11 print jobs: framed packets with a CRC-32 and Huffman-compressed
 * image rows.
 */
public final class F11Encoder {
    private F11Encoder() { }

    private static final int CRC_SEED = 1989489953;

    /**
     * The frame has four fixed bytes and a little-endian length, then the flag, 5, the command,
     * the payload length and the payload, then four CRC bytes. The first length counts the five
     * bytes after it plus the payload, so a 3-byte payload gives length 8 and an 18-byte frame.
     * The 4000 limit keeps both lengths within 16 bits.
     */
    public static byte[] packet(int command, boolean finalPacket, byte[] payload) {
        if (payload.length > 4000) {
            throw new IllegalArgumentException("Printer packet is too large.");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0xa3); frame.write(30); frame.write(28); frame.write(0);
        le16(frame, payload.length + 5);
        frame.write(finalPacket ? 0x11 : 0x10);
        frame.write(5);
        frame.write(command);
        le16(frame, payload.length);
        append(frame, payload);

        // Reflected, inverted CRC-32 over everything after the frame length field.
        byte[] contiguous = frame.toByteArray();
        int crc = ~CRC_SEED;
        // Starting at index 6 makes the CRC cover exactly the bytes counted by the frame length.
        for (int i = 6; i < contiguous.length; i++) {
            crc ^= contiguous[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xEDB88320 : 0);
            }
        }
        crc = ~crc;
        // The CRC is appended least significant byte first; write keeps only the low 8 bits of
        // each shift.
        for (int i = 0; i < 4; i++) frame.write(crc >>> (i * 8));
        return frame.toByteArray();
    }

    private static void append(ByteArrayOutputStream stream, byte[] bytes) {
        stream.write(bytes, 0, bytes.length);
    }

    static void le16(ByteArrayOutputStream s, int v) { s.write(v); s.write(v >>> 8); }

    static final class Node {
        int value, weight; Node left, right;
        Node(int value, int weight) { this.value = value; this.weight = weight; }
    }

    static Node tree(byte[] data) {
        int[] frequency = new int[256];
        for (byte b : data) frequency[b & 0xff]++;
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < 256; i++) if (frequency[i] > 0) nodes.add(new Node(i, frequency[i]));
        // A single distinct byte value would give a one-leaf tree with an empty code. A
        // neighbouring value with weight 1 is added so there are two leaves with one-bit codes;
        // rows holding only 255 get leaves 255 and 254.
        if (nodes.size() == 1) {
            int only = nodes.get(0).value;
            nodes.add(new Node(only <= 127 ? only + 1 : only - 1, 1));
        }
        // Node is mutable for Huffman construction; track consumed nodes by identity.
        Set<Node> consumed = Collections.newSetFromMap(new IdentityHashMap<>());
        // Internal nodes are numbered from 256 upward, so in the traversals they never collide
        // with byte values.
        int nextId = 256;
        while (true) {
            Node first = null, second = null;
            // Each pass picks the two lightest unconsumed nodes, with ties going to the earlier
            // node in the list because the comparison is strict. Their parent is appended, and
            // when only one unconsumed node is left, that node is the root.
            for (Node n : nodes) if (!consumed.contains(n) && (first == null || n.weight < first.weight)) first = n;
            if (first == null) throw new IllegalArgumentException("No image data.");
            for (Node n : nodes) if (n != first && !consumed.contains(n) && (second == null || n.weight < second.weight)) second = n;
            if (second == null) return first;
            consumed.add(first); consumed.add(second);
            Node parent = new Node(nextId++, first.weight + second.weight);
            parent.left = first; parent.right = second;
            nodes.add(parent);
        }
    }

    /**
     * Writes preorder when in is false and inorder when it is true, each value as 16-bit
     * little-endian. All values are distinct, so the two orders together fix the tree's shape.
     */
    static void traverse(Node n, ByteArrayOutputStream output, boolean in) {
        if (!in) le16(output, n.value);
        if (n.left != null) traverse(n.left, output, in);
        if (in) le16(output, n.value);
        if (n.right != null) traverse(n.right, output, in);
    }

    /**
     * Leaves are the nodes without a left child, since tree always gives an internal node both
     * children. A left edge adds 0 and a right edge adds 1.
     */
    static void codes(Node n, String prefix, String[] output) {
        if (n.left == null) { output[n.value] = prefix; return; }
        codes(n.left, prefix + "0", output); codes(n.right, prefix + "1", output);
    }

    public static byte[] image(byte[] rows, int widthPx, int heightPx) {
        // Rows are one bit per pixel: 384 px wide and 100 rows high needs 48*100 = 4800 bytes.
        if (widthPx < 8 || widthPx > 1728 || widthPx % 8 != 0
                || heightPx < 1 || heightPx > 4200 || rows.length != widthPx / 8 * heightPx) {
            throw new IllegalArgumentException("Invalid F11 page dimensions.");
        }
        Node root = tree(rows);
        String[] table = new String[256];
        codes(root, "", table);
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        ByteArrayOutputStream description = new ByteArrayOutputStream();

        append(job, packet(0x0b, true, new byte[0]));
        traverse(root, description, false); traverse(root, description, true);
        append(job, packet(0x0e, true, description.toByteArray()));

        int bytesPerRow = widthPx / 8;
        for (int row = 0; row < heightPx; row++) {
            // Checked once per row so that interrupting the preparing thread stops long images
            // quickly.
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Preparation cancelled.");
            }
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            int current = 0, used = 0, bits = 0;
            for (int x = 0; x < bytesPerRow; x++) {
                for (char bit : table[rows[row * bytesPerRow + x] & 0xff].toCharArray()) {
                    // Code bits are packed most significant first, and bits keeps the total for
                    // the whole row.
                    current = (current << 1) | (bit - '0'); used++; bits++;
                    if (used == 8) { payload.write(current); current = 0; used = 0; }
                }
            }
            // Leftover bits are left-aligned in a final byte, with zeros filling the rest.
            if (used != 0) payload.write(current << (8 - used));
            ByteArrayOutputStream packetPayload = new ByteArrayOutputStream();
            int huffmanBytes = payload.size() + 1;
            // The row header holds the row index, then a length covering the 8 header bytes after
            // it plus the codes: 20 code bytes give 28.
            le16(packetPayload, row); le16(packetPayload, huffmanBytes + 7);
            packetPayload.write(0x11); le16(packetPayload, bytesPerRow);
            packetPayload.write(0); packetPayload.write(0); packetPayload.write(0); packetPayload.write(0);
            // This is the number of padding bits in the last byte: 13 code bits give 3, and 16
            // give 0.
            packetPayload.write((8 - (bits % 8)) % 8);
            append(packetPayload, payload.toByteArray());
            append(job, packet(0x0d, false, packetPayload.toByteArray()));
        }
        // Close the image with an empty packet.
        append(job, packet(0x0c, true, new byte[0]));
        return job.toByteArray();
    }

    /** Feed after printing, in millimetres, for the given paper type. */
    public static int ejectFeedMm(int paperType) {
        // Paper type 101 gets 60; any other value gets 19.
        return paperType == 101 ? 60 : 19;
    }

    public static byte[] job(byte[] rows, int widthPx, int heightPx, int density, int paperType) {
        if (density != 1 && density != 8 && density != 15) {
            throw new IllegalArgumentException("Choose density 1, 8 or 15.");
        }
        if (paperType != 101 && paperType != 103) {
            throw new IllegalArgumentException("Choose single or folded paper.");
        }
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        // Paper type 103 is sent as 2 and 101 as 0, before the other setup packets and the image.
        append(job, packet(0x11, true, new byte[] {(byte) (paperType == 103 ? 2 : 0)}));
        append(job, packet(0x07, true, new byte[] {0x10}));
        append(job, packet(0x04, true, new byte[] {0x03, (byte) density, 0x08}));
        append(job, image(rows, widthPx, heightPx));
        int feedMm = ejectFeedMm(paperType);
        // The feed value is sent low byte first.
        append(job, packet(0x08, true,
                new byte[] {0x01, (byte) feedMm, (byte) (feedMm >>> 8)}));
        return job.toByteArray();
    }
}
