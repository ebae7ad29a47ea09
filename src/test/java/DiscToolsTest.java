/*
 * Exercises DiscTools end to end by building tiny disc images and PS-X EXE files in memory,
 * writing them into a JUnit temporary directory and running the inspect, extract and disassemble
 * commands through main with System.out captured. iso() lays out ISO9660 blocks, raw() wraps them
 * in mode 1 or mode 2 form 1 raw sectors, and exe() builds a header plus text words. Tests then
 * corrupt single bytes to check that Disc, main and instruction refuse bad input with specific
 * messages.
 */
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscToolsTest {
    /**
     * JUnit injects a fresh directory for each test, so file() can reuse names like disc.bin
     * across tests.
     */
    @TempDir Path dir;

    /** DATA.BIN spans LBAs 21 and 22; SUB is two blocks (19, 20) with zero padding after its first. */
    static final byte[] DATA = new byte[3000], README = "hello".getBytes(US_ASCII);
    static { for (int i = 0; i < DATA.length; i++) DATA[i] = (byte)(i * 7); }

    /**
     * Stores the low 32 bits of v little-endian, so 0x80010000 becomes 00 00 01 80; only this half
     * of ISO9660's both-endian fields is filled.
     */
    static void putU32(byte[] b, int o, long v) { for (int i = 0; i < 4; i++) b[o + i] = (byte)(v >>> (8 * i)); }

    /**
     * Writes a directory record and returns the offset just past it, so calls chain within a
     * block: length 33 plus the name, extent LBA at +2, data length at +10, flags at +25 (2 marks
     * a directory), name length at +32. For "SUB" the record is 36 bytes.
     */
    static int record(byte[] block, int off, String name, long lba, long size, int flags) {
        byte[] n = name.getBytes(US_ASCII);
        block[off] = (byte)(33 + n.length);
        putU32(block, off + 2, lba);
        putU32(block, off + 10, size);
        block[off + 25] = (byte)flags;
        block[off + 32] = (byte)n.length;
        System.arraycopy(n, 0, block, off + 33, n.length);
        return off + 33 + n.length;
    }

    /** The ISO blocks of a small disc; records in the root are out of path order on purpose. */
    static byte[][] iso() {
        // Block 16 is the primary volume descriptor, 18 the root, 19 and 20 SUB, 21 and 22
        // DATA.BIN, 23 README.TXT; the other blocks stay zero.
        byte[][] b = new byte[24][DiscTools.BLOCK];
        b[16][0] = 1;
        System.arraycopy("CD001".getBytes(US_ASCII), 0, b[16], 1, 5);
        System.arraycopy("TESTDISC".getBytes(US_ASCII), 0, b[16], 40, 8);
        // Byte 128 stays zero, so the little-endian logical block size reads 0x0800, that is 2048.
        b[16][129] = 8;
        record(b[16], 156, "\0", 18, 2048, 2);
        // "\0" and "\1" are the self and parent entries, which the walk has to skip rather than
        // list.
        int off = record(b[18], 0, "\0", 18, 2048, 2);
        off = record(b[18], off, "\1", 18, 2048, 2);
        // SUB precedes DATA.BIN on disc, so the sorted order the inspect test expects must come
        // from the tool.
        off = record(b[18], off, "SUB", 19, 4096, 2);
        record(b[18], off, "DATA.BIN;1", 21, DATA.length, 0);
        // Only the self entry fills block 19; the zero length byte after it has to send the walker
        // on to block 20 to find README.TXT.
        record(b[19], 0, "\0", 19, 4096, 2);
        record(b[20], 0, "README.TXT;1", 23, README.length, 0);
        System.arraycopy(DATA, 0, b[21], 0, 2048);
        System.arraycopy(DATA, 2048, b[22], 0, DATA.length - 2048);
        System.arraycopy(README, 0, b[23], 0, README.length);
        return b;
    }

    /** Wraps each block in a raw sector: sync, header with the mode, and for mode 2 a form 1 subheader twice. */
    static byte[] raw(byte[][] blocks, int mode) {
        byte[] image = new byte[blocks.length * DiscTools.RAW];
        for (int i = 0; i < blocks.length; i++) {
            int s = i * DiscTools.RAW;
            // Bytes 0 and 11 stay zero and 1 to 10 become 0xff, forming the sync pattern; the
            // address bytes stay zero and byte 15 holds the mode.
            Arrays.fill(image, s + 1, s + 11, (byte)0xff);
            image[s + 15] = (byte)mode;
            // Bytes 18 and 22 are the two submode copies; 0x08 sets the data bit and leaves the
            // form 2 bit 0x20 clear.
            if (mode == 2) image[s + 18] = image[s + 22] = 0x08;
            // User data follows the 16-byte sync and header in mode 1 and the further 8-byte
            // subheader in mode 2; EDC and ECC stay zero.
            System.arraycopy(blocks[i], 0, image, s + (mode == 2 ? 24 : 16), DiscTools.BLOCK);
        }
        return image;
    }

    /** A PS-X EXE loaded and entered at 0x80010000 with the given text words. */
    static byte[] exe(int... words) {
        byte[] b = new byte[2048 + words.length * 4];
        System.arraycopy("PS-X EXE".getBytes(US_ASCII), 0, b, 0, 8);
        // Entry PC at 0x10 and load address at 0x18 are both 0x80010000, so word i is listed at
        // 0x80010000 + 4i; 0x1c holds the text size in bytes.
        putU32(b, 0x10, 0x80010000L);
        putU32(b, 0x18, 0x80010000L);
        putU32(b, 0x1c, words.length * 4);
        for (int i = 0; i < words.length; i++) putU32(b, 2048 + i * 4, words[i]);
        return b;
    }

    String file(String name, byte[] data) throws IOException { return Files.write(dir.resolve(name), data).toString(); }

    static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Restoring the old stream in finally keeps later output intact when main throws, and the
        // exception still reaches assertThrows.
        System.setOut(new PrintStream(out, true, US_ASCII));
        try {
            DiscTools.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString(US_ASCII);
    }

    @Test
    void inspectWritesSortedFileTable() throws Exception {
        Path json = dir.resolve("out/table.json");
        // The out directory does not exist yet, so inspect has to create the table's parent
        // directories.
        run("inspect", file("disc.bin", raw(iso(), 2)), json.toString());
        String text = Files.readString(json);
        assertTrue(text.contains("\"volume\":\"TESTDISC\""), text);
        // Paths drop the ;1 suffix, join with '/' and are sorted; a directory reports the length
        // from its record, 4096.
        assertTrue(text.contains("  \"entries\":[\n"
                + "    {\"path\":\"DATA.BIN\",\"directory\":false,\"lba\":21,\"bytes\":3000},\n"
                + "    {\"path\":\"SUB\",\"directory\":true,\"lba\":19,\"bytes\":4096},\n"
                + "    {\"path\":\"SUB/README.TXT\",\"directory\":false,\"lba\":23,\"bytes\":5}\n  ]"), text);
    }

    @Test
    void extractWritesFilesAndPrintsTheirHashes() throws Exception {
        Path out = dir.resolve("out");
        // The requested names differ in case from the disc's, so lookup ignores case while the
        // written files keep the disc's upper-case paths.
        String printed = run("extract", file("disc.bin", raw(iso(), 2)), out.toString(), "data.bin", "Sub/Readme.txt");
        assertArrayEquals(DATA, Files.readAllBytes(out.resolve("DATA.BIN")));
        assertArrayEquals(README, Files.readAllBytes(out.resolve("SUB/README.TXT")));
        // HexFormat.of() gives lowercase digits, matching the printed digest.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(DATA));
        assertTrue(printed.contains("DATA.BIN  3000 bytes  SHA256 " + hash), printed);
    }

    @Test
    void disassembleListsWordsAndRanges() throws Exception {
        String exe = file("main.exe", exe(0, 0x27BDFFF8, 0x03E00008, 0));
        Path listing = dir.resolve("all.asm");
        run("disassemble", exe, listing.toString());
        String all = Files.readString(listing);
        assertTrue(all.contains("80010000  00000000  nop\n80010004  27BDFFF8  addiu $sp, $sp, -8\n"
                + "80010008  03E00008  jr $ra\n8001000C  00000000  nop\n"), all);
        // Selects words 1 and 2 of the four, the second argument written in hex; the rerun
        // overwrites the listing, which then ends with the header line and those two lines.
        run("disassemble", exe, listing.toString(), "1", "0x2");
        String part = Files.readString(listing);
        assertTrue(part.endsWith("Branches have MIPS delay slots.\n"
                + "80010004  27BDFFF8  addiu $sp, $sp, -8\n80010008  03E00008  jr $ra\n"), part);
    }

    /**
     * Requires Disc's constructor itself to fail, so sector checks on the descriptor and the
     * directory walk run when the disc is opened.
     */
    void refused(byte[] image, String message) throws IOException {
        Path path = Path.of(file("bad.bin", image));
        String got = assertThrows(IOException.class, () -> new DiscTools.Disc(path)).getMessage();
        assertTrue(got.startsWith(message), got);
    }

    @Test
    void sectorDecodingAcceptsDataSectorsOnly() throws Exception {
        try (DiscTools.Disc one = new DiscTools.Disc(Path.of(file("one.bin", raw(iso(), 1))));
             DiscTools.Disc two = new DiscTools.Disc(Path.of(file("two.bin", raw(iso(), 2))))) {
            // Mode 1 and mode 2 images of the same blocks must decode sector 21 to identical user
            // data.
            assertArrayEquals(iso()[21], one.sector(21));
            assertArrayEquals(one.sector(21), two.sector(21));
        }
        // One byte short of 24 raw sectors.
        refused(Arrays.copyOf(raw(iso(), 2), 24 * DiscTools.RAW - 1), "Image is not complete");
        byte[] image = raw(iso(), 2);
        image[16 * DiscTools.RAW + 4] = 0;
        refused(image, "Bad data-sector sync");
        image = raw(iso(), 2);
        // Both submode copies gain the form 2 bit yet still agree.
        image[16 * DiscTools.RAW + 18] = image[16 * DiscTools.RAW + 22] = 0x28;
        refused(image, "Form 2 sector");
        image = raw(iso(), 2);
        // Only byte 23, the copy of byte 19, changes, so the two subheader halves differ.
        image[16 * DiscTools.RAW + 23] = 1;
        refused(image, "Subheader copies disagree");
        byte[][] blocks = iso();
        // Turns CD001 into XD001 in an otherwise valid mode 1 image.
        blocks[16][1] = 'X';
        refused(raw(blocks, 1), "ISO9660 primary volume descriptor missing");
    }

    @Test
    void walkRefusesUnsafeNames() throws Exception {
        for (String name : new String[] {"..;1", "A/B;1"}) {
            byte[][] blocks = iso();
            // The second SUB block is replaced by a single record; a parent reference or a name
            // with a slash must be rejected when the disc is opened.
            blocks[20] = new byte[DiscTools.BLOCK];
            record(blocks[20], 0, name, 23, 5, 0);
            refused(raw(blocks, 2), "Unsafe ISO name");
        }
    }

    @Test
    void extractRefusesDirectoriesAndLeavesNothingOnFailedRead() throws Exception {
        Path out = dir.resolve("out");
        byte[] image = raw(iso(), 2);
        String disc = file("disc.bin", image);
        assertEquals("Select individual files, not directories",
                assertThrows(IOException.class, () -> run("extract", disc, out.toString(), "SUB")).getMessage());
        // Zeroes the mode byte of sector 22, DATA.BIN's second block, which opening does not read,
        // so the failure surfaces during extraction.
        image[22 * DiscTools.RAW + 15] = 0;
        String broken = file("broken.bin", image);
        assertEquals("Not a data sector: 22",
                assertThrows(IOException.class, () -> run("extract", broken, out.toString(), "DATA.BIN")).getMessage());
        // Files.list throws on a missing directory, so out must exist yet hold no partial
        // DATA.BIN.
        try (var left = Files.list(out)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void instructionDecodesOperandsAndTargets() {
        // Offset -1 gives 0x80010004 - 4 = 0x80010000, so the second argument is the instruction's
        // own address.
        assertEquals("beq $zero, $zero, 0x80010000", DiscTools.instruction(0x1000FFFF, 0x80010000L));
        // The top four bits of the delay slot address 0x90000000 join 0x1234 << 2 = 0x48D0, so a
        // jal at 0x8FFFFFFC lands in the next region.
        assertEquals("jal 0x900048D0", DiscTools.instruction(0x0C001234, 0x8FFFFFFCL));
        assertEquals("addiu $sp, $sp, -8", DiscTools.instruction(0x27BDFFF8, 0));
        // Unlike addiu's sign-extended immediate, andi's is shown zero-extended.
        assertEquals("andi $t0, $t0, 0xFFFF", DiscTools.instruction(0x3108FFFF, 0));
        assertEquals("mtc2 $t0, $12", DiscTools.instruction(0x48886000, 0));
        assertEquals("rfe", DiscTools.instruction(0x42000010, 0));
        assertEquals("lwc2 $5, 8($sp)", DiscTools.instruction(0xCBA50008, 0));
        assertEquals("swc2 $5, -4($sp)", DiscTools.instruction(0xEBA5FFFC, 0));
        // Word 1 is a SPECIAL function with no instruction and 0xFC000000 is primary opcode 0x3F;
        // both fall back to a raw word.
        assertEquals(".word 0x00000001 ; unclassified opcode/data", DiscTools.instruction(1, 0));
        assertEquals(".word 0xFC000000 ; unclassified opcode/data", DiscTools.instruction(0xFC000000, 0));
    }

    @Test
    void disassembleRefusesBadRangesAndOtherFiles() throws Exception {
        String exe = file("main.exe", exe(0, 0, 0, 0));
        String listing = dir.resolve("out.asm").toString();
        // With four text words, the pair 3 and 2 and a negative start are both refused.
        for (String[] range : new String[][] {{"3", "2"}, {"-1", "1"}}) {
            assertEquals("Instruction range outside text", assertThrows(IOException.class,
                    () -> run("disassemble", exe, listing, range[0], range[1])).getMessage());
        }
        byte[] other = exe(0);
        other[7] = 'F';
        String wrong = file("other.exe", other);
        assertTrue(assertThrows(IOException.class, () -> run("disassemble", wrong, listing))
                .getMessage().startsWith("Expected PS-X EXE"));
    }
}
