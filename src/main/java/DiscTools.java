/*
 * Reads raw disc images made of 2352-byte sectors as ISO9660 file systems, either listing their
 * file tree as JSON or extracting chosen files, and separately lists the words of a PS-X EXE as
 * MIPS instructions. main dispatches on the first argument. For inspect and extract it opens a
 * Disc, whose constructor checks the primary volume descriptor, walks the directory tree
 * recursively and sorts the result into entries; extract then copies each chosen file's sectors
 * through a temporary file. For disassemble it reads the EXE header directly and passes each word
 * to instruction. Multi-byte fields are read little-endian through readU16 and readU32.
 */
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class DiscTools {
    /**
     * RAW is the full stored sector size; BLOCK is the user-data size that sector() cuts out of
     * each raw sector and the unit that LBAs count in.
     */
    static final int RAW = 2352, BLOCK = 2048;

    /**
     * One directory record flattened into the listing; path joins names from the root with "/",
     * has no leading slash and has the ";n" version suffix already removed.
     */
    static final class Entry {
        String path;
        long lba;
        long size;
        boolean directory;
        int flags;
        Entry(String path, long lba, long size, int flags) {
            this.path = path;
            this.lba = lba;
            this.size = size;
            this.flags = flags;
            // Bit 0x02 of the record's file flags marks a directory.
            directory = (flags & 0x02) != 0;
        }
    }

    static final class Disc implements Closeable {
        final RandomAccessFile file;
        final List<Entry> entries = new ArrayList<>();
        /**
         * Start LBAs of directories already walked, so a directory referenced more than once, or a
         * loop of references, is read only once.
         */
        final Set<Long> visited = new HashSet<>();
        String volume;

        Disc(Path path) throws IOException {
            file = new RandomAccessFile(path.toFile(), "r");
            // A whole number of sectors keeps file.length() / RAW an exact sector count for the
            // bounds check in sector().
            if (file.length() % RAW != 0) throw new IOException("Image is not complete " + RAW + "-byte sectors");
            // The primary volume descriptor is at logical sector 16.
            byte[] pvd = sector(16);
            if (pvd[0] != 1 || !new String(pvd, 1, 5, StandardCharsets.US_ASCII).equals("CD001")) {
                throw new IOException("ISO9660 primary volume descriptor missing");
            }
            // The volume identifier occupies descriptor bytes 40 to 71, space padded, hence the
            // trim.
            volume = new String(pvd, 40, 32, StandardCharsets.US_ASCII).trim();
            // sector() always yields exactly 2048 bytes per LBA, so any other logical block size
            // would misplace every extent.
            if (readU16(pvd, 128) != BLOCK) throw new IOException("Only 2048-byte ISO blocks supported");
            // The root directory record starts at descriptor offset 156, so its extent LBA is at
            // 158 and its data length at 166; the empty prefix keeps top-level names free of a
            // leading slash.
            walk("", readU32(pvd, 158), readU32(pvd, 166), 0);
            // Plain String order does not keep children next to their parent: "A.TXT" sorts
            // between "A" and "A/B" because '.' is below '/'.
            Collections.sort(entries, new Comparator<Entry>() {
                public int compare(Entry a, Entry b) { return a.path.compareTo(b.path); }
            });
        }

        /**
         * Maps an LBA straight to raw sector index lba * RAW, so the image must start at LBA 0; it
         * returns only the 2048 user-data bytes.
         */
        byte[] sector(long lba) throws IOException {
            if (lba < 0 || lba >= file.length() / RAW) {
                throw new IOException("Sector outside image: " + lba);
            }
            byte[] header = new byte[RAW];
            file.seek(lba * RAW);
            file.readFully(header);
            // A data sector begins with a 12-byte sync pattern: 0x00, ten 0xFF bytes, then 0x00.
            if ((header[0] & 0xff) != 0 || (header[11] & 0xff) != 0) {
                throw new IOException("Bad data-sector sync at " + lba);
            }
            for (int i = 1; i < 11; i++) if ((header[i] & 0xff) != 0xff) {
                throw new IOException("Bad data-sector sync");
            }
            // Byte 15 is the sector mode; mode 2 carries a duplicated 4-byte subheader before the user data.
            int data;
            // In mode 2, byte 18 is the submode byte of the subheader, and bit 0x20 in it means
            // form 2.
            if (header[15] == 2) {
                if ((header[18] & 0x20) != 0) {
                    throw new IOException("Form 2 sector cannot contain ISO file data at " + lba);
                }
                // Compares bytes 16 to 19 with their copy in bytes 20 to 23.
                for (int copy = 16; copy < 20; copy++) {
                    if (header[copy] != header[copy + 4]) {
                        throw new IOException("Subheader copies disagree at " + lba);
                    }
                }
                // User data follows 12 sync bytes, a 4-byte header and an 8-byte subheader.
                data = 24;
            } else if (header[15] == 1) {
                // Mode 1 has no subheader, so user data starts right after the 16-byte sync and
                // header.
                data = 16;
            } else {
                throw new IOException("Not a data sector: " + lba);
            }
            return Arrays.copyOfRange(header, data, data + BLOCK);
        }

        /**
         * Gathers length bytes from consecutive sectors starting at start, capped at 16 MiB; for
         * length 5000 it copies 2048, 2048 and 904 bytes from three sectors, and for length 0 it
         * reads no sector at all.
         */
        byte[] extent(long start, long length) throws IOException {
            if (length < 0 || length > 16 * 1024 * 1024) {
                throw new IOException("Directory exceeds inspection limit");
            }
            byte[] result = new byte[(int)length];
            int copied = 0;
            long lba = start;
            while (copied < result.length) {
                byte[] sector = sector(lba++);
                int count = Math.min(BLOCK, result.length - copied);
                System.arraycopy(sector, 0, result, copied, count);
                copied += count;
            }
            return result;
        }

        /**
         * Parses each directory record in the extent, adds one Entry per file or subdirectory and
         * recurses into subdirectories, so entries ends up holding the whole tree in walk order
         * before the constructor sorts it.
         */
        void walk(String prefix, long lba, long size, int depth) throws IOException {
            // The root is depth 0, so the exception fires on reaching depth 33.
            if (depth > 32) throw new IOException("Directory nesting limit");
            // Checked before reading so a revisited directory adds no duplicate entries.
            if (!visited.add(lba)) return;
            byte[] data = extent(lba, size);
            int off = 0;
            while (off < data.length) {
                // The first byte of every record is its total length.
                int len = data[off] & 0xff;
                if (len == 0) {
                    // Records never span blocks; a zero length means padding up to the next block.
                    off = (off / BLOCK + 1) * BLOCK;
                    continue;
                }
                // Thirty-three fixed bytes plus at least one name byte give the 34-byte minimum;
                // the record must also end within the data and within its own block.
                if (len < 34 || off + len > data.length || off % BLOCK + len > BLOCK) {
                    throw new IOException("Invalid ISO directory record");
                }
                // The name length is at record offset 32 and the name bytes start at 33.
                int nameLen = data[off + 32] & 0xff;
                if (33 + nameLen > len) throw new IOException("Invalid ISO name length");
                // Skip the "." and ".." self/parent records.
                if (nameLen == 1 && (data[off + 33] == 0 || data[off + 33] == 1)) {
                    off += len;
                    continue;
                }
                // Drops a trailing version such as ";1", so "README.TXT;1" becomes "README.TXT".
                String name = new String(data, off + 33, nameLen, StandardCharsets.US_ASCII)
                        .replaceFirst(";[0-9]+$", "");
                // Only letters, digits, '_', '.' and '-' are allowed, so a name cannot contain '/'
                // or '\' and cannot add path segments when extract resolves it.
                if (!name.matches("[A-Za-z0-9_.-]+") || name.equals(".") || name.equals("..")) {
                    throw new IOException("Unsafe ISO name");
                }
                // The extent LBA is at record offset 2 and the data length at offset 10, read from
                // their little-endian halves.
                long childLba = readU32(data, off + 2);
                long childSize = readU32(data, off + 10);
                int flags = data[off + 25] & 0xff;
                // Flag bit 0x80 marks a file continued in further records, which this walker
                // rejects.
                if ((flags & 0x80) != 0) throw new IOException("Multi-extent files are not implemented");
                Entry entry = new Entry(prefix + name, childLba, childSize, flags);
                entries.add(entry);
                // Recursion happens before off advances; entries are appended in walk order and
                // sorted afterwards in the constructor.
                if (entry.directory) walk(entry.path + "/", childLba, childSize, depth + 1);
                off += len;
            }
        }

        /**
         * Copies the file's bytes from consecutive sectors into a temporary file beside the
         * target, then moves it into place, so a failed copy leaves any existing target as it was.
         */
        void extract(Entry e, Path output) throws IOException {
            if (e.directory) throw new IOException("Select individual files, not directories");
            Path target = output.resolve(e.path).normalize();
            // Relies on output being absolute and normalized, as main makes it, so a target that
            // normalizes outside it is refused.
            if (!target.startsWith(output)) throw new IOException("Unsafe extraction path");
            Files.createDirectories(target.getParent());
            // Creating the temporary file in the target directory keeps the later move within one
            // directory.
            Path temp = Files.createTempFile(target.getParent(), "extract-", ".tmp");
            try (OutputStream out = Files.newOutputStream(temp)) {
                long remaining = e.size;
                long lba = e.lba;
                while (remaining > 0) {
                    byte[] sec = sector(lba++);
                    // For a 5000-byte file the loop writes 2048, 2048 and 904 bytes from sectors
                    // lba, lba+1 and lba+2.
                    int n = (int)Math.min(BLOCK, remaining);
                    out.write(sec, 0, n);
                    remaining -= n;
                }
            } catch (Throwable exception) {
                Files.deleteIfExists(temp);
                throw exception;
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }

        public void close() throws IOException { file.close(); }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            usage();
            System.exit(2);
        }
        String command = args[0];
        // Absolute, normalized paths are what the startsWith check in extract compares against.
        Path image = Paths.get(args[1]).toAbsolutePath().normalize();
        Path output = Paths.get(args[2]).toAbsolutePath().normalize();
        if (command.equals("inspect")) {
            try (Disc disc = new Disc(image)) {
                StringBuilder json = new StringBuilder();
                json.append("{\n  \"format\":\"java-iso9660-inspection\",\n")
                        .append("  \"volume\":").append(quote(disc.volume)).append(",\n")
                        .append("  \"rawSectorBytes\":").append(RAW).append(",\n")
                        .append("  \"logicalBlockBytes\":").append(BLOCK).append(",\n")
                        .append("  \"entries\":[\n");
                // Counts files only; directories are derived later as the total minus files.
                int files = 0;
                for (int i = 0; i < disc.entries.size(); i++) {
                    Entry e = disc.entries.get(i);
                    if (!e.directory) files++;
                    json.append("    {\"path\":").append(quote(e.path))
                            .append(",\"directory\":").append(e.directory)
                            .append(",\"lba\":").append(e.lba)
                            .append(",\"bytes\":").append(e.size)
                            .append("}");
                    // Puts a comma after every entry except the last, so the JSON array has no
                    // trailing comma.
                    if (i + 1 < disc.entries.size()) json.append(',');
                    json.append('\n');
                }
                json.append("  ]\n}\n");
                write(output, json.toString());
                System.out.println("Volume " + disc.volume + ": " + files + " files, "
                        + (disc.entries.size() - files) + " directories. Wrote " + output);
            }
            return;
        }
        if (command.equals("extract")) {
            // At least one ISO path must follow the destination.
            if (args.length < 4) throw new IllegalArgumentException("Provide ISO paths to extract");
            Files.createDirectories(output);
            try (Disc disc = new Disc(image)) {
                List<Entry> selected = new ArrayList<>();
                // Every requested path is resolved before anything is extracted, so an unknown
                // name fails before any file is written, although the destination directory
                // already exists by then.
                for (int i = 3; i < args.length; i++) {
                    Entry found = null;
                    for (Entry e : disc.entries) {
                        // Matching ignores case, and without a break the last matching entry in
                        // sorted order wins.
                        if (e.path.equalsIgnoreCase(args[i])) found = e;
                    }
                    if (found == null) throw new IOException("ISO path not found: " + args[i]);
                    selected.add(found);
                }
                for (Entry e : selected) {
                    disc.extract(e, output);
                    // The hash is computed from the file as written on disk after the move.
                    System.out.println(e.path + "  " + e.size + " bytes  SHA256 "
                            + sha256(output.resolve(e.path)));
                }
            }
            return;
        }
        if (command.equals("disassemble")) {
            // Reads the executable as an ordinary file, not through Disc; the text segment starts
            // at file offset 2048, right after the header.
            try (RandomAccessFile file = new RandomAccessFile(image.toFile(), "r")) {
                byte[] header = new byte[2048];
                file.readFully(header);
                if (!new String(header, 0, 8, StandardCharsets.US_ASCII).equals("PS-X EXE")) {
                    throw new IOException("Expected PS-X EXE; this command does not infer overlay load addresses");
                }
                // The header holds the entry point at 0x10, the load address at 0x18 and the text
                // size in bytes at 0x1C.
                long entry = readU32(header, 0x10);
                long load = readU32(header, 0x18);
                long textSize = readU32(header, 0x1c);
                if (textSize % 4 != 0 || textSize > file.length() - 2048) {
                    throw new IOException("Invalid executable text bounds");
                }
                // Long.decode accepts decimal or a "0x" prefix, so "0x100" starts at word 256.
                long startWord = args.length > 3 ? Long.decode(args[3]) : 0;
                // By default the listing runs from startWord to the end of the text.
                long wordCount = args.length > 4 ? Long.decode(args[4]) : textSize / 4 - startWord;
                // With textSize 0x1000 (1024 words), startWord 1000 with wordCount 24 passes, but
                // wordCount 25 needs 1025 * 4 bytes and fails.
                if (startWord < 0 || wordCount < 0 || (startWord + wordCount) * 4 > textSize) {
                    throw new IOException("Instruction range outside text");
                }
                Files.createDirectories(output.getParent());
                try (BufferedWriter text = Files.newBufferedWriter(output, StandardCharsets.UTF_8)) {
                    text.write("; Static inspection only. This is an instruction listing, not recovered Java.\n");
                    text.write("; The EXE text region may include data. No functions or types are inferred.\n");
                    text.write("; Load " + hex(load) + ", entry " + hex(entry) + ". Branches have MIPS delay slots.\n");
                    file.seek(2048 + startWord * 4);
                    byte[] word = new byte[4];
                    for (long i = startWord; i < startWord + wordCount; i++) {
                        file.readFully(word);
                        // The cast keeps the 32-bit pattern; values at or above 0x80000000 become
                        // negative ints, which instruction handles with unsigned shifts.
                        int value = (int)readU32(word, 0);
                        long address = load + i * 4;
                        text.write(String.format(Locale.ROOT, "%08X  %08X  %s%n", address, value,
                                instruction(value, address)));
                    }
                }
                System.out.println("Listed " + wordCount + " words at load address " + hex(load) + " into " + output);
            }
            return;
        }
        usage();
        throw new IllegalArgumentException("Unknown command");
    }

    /**
     * Indexed by a 5-bit register field, so all 32 values have a name.
     */
    static final String[] REGISTER_NAMES = {"zero","at","v0","v1","a0","a1","a2","a3","t0","t1",
            "t2","t3","t4","t5","t6","t7","s0","s1","s2","s3","s4","s5","s6","s7","t8","t9","k0","k1","gp","sp","fp","ra"};

    static String registerName(int register) { return "$" + REGISTER_NAMES[register]; }

    /**
     * Splits the word into the standard MIPS fields and picks a textual form from the opcode, then
     * from funct or rt where the opcode alone is not enough; words that match no case fall through
     * to the ".word" line at the end.
     */
    static String instruction(int word, long address) {
        // The all-zero word is sll $zero, $zero, 0, shown as nop.
        if (word == 0) return "nop";
        int op = word >>> 26;
        int rs = (word >>> 21) & 0x1f;
        int rt = (word >>> 16) & 0x1f;
        int rd = (word >>> 11) & 0x1f;
        int shift = (word >>> 6) & 0x1f;
        int funct = word & 0x3f;
        int imm = word & 0xffff;
        short simm = (short)imm;
        String srs = registerName(rs), srt = registerName(rt), srd = registerName(rd);
        // Branch targets are relative to the delay slot: at 0x80010000 an immediate of 0xFFFF (-1)
        // gives 0x80010000 + 4 - 4 = 0x80010000, masked to 32 bits.
        String branch = hex((address + 4 + simm * 4L) & 0xffffffffL);
        if (op == 0) {
            switch (funct) {
                case 0: return "sll " + srd + ", " + srt + ", " + shift;
                case 2: return "srl " + srd + ", " + srt + ", " + shift;
                case 3: return "sra " + srd + ", " + srt + ", " + shift;
                case 4: return "sllv " + srd + ", " + srt + ", " + srs;
                case 6: return "srlv " + srd + ", " + srt + ", " + srs;
                case 7: return "srav " + srd + ", " + srt + ", " + srs;
                case 8: return "jr " + srs;
                case 9: return "jalr " + srd + ", " + srs;
                case 12: return "syscall";
                case 13: return "break";
                case 16: return "mfhi " + srd;
                case 17: return "mthi " + srs;
                case 18: return "mflo " + srd;
                case 19: return "mtlo " + srs;
                case 24: return "mult " + srs + ", " + srt;
                case 25: return "multu " + srs + ", " + srt;
                case 26: return "div " + srs + ", " + srt;
                case 27: return "divu " + srs + ", " + srt;
                // Funct values not handled here leave the switch, and since op 0 is not in the
                // load/store switch below they end as ".word".
                default:
                    String[] r = {"add","addu","sub","subu","and","or","xor","nor"};
                    if (funct >= 32 && funct <= 39) return r[funct - 32] + " " + srd + ", " + srs + ", " + srt;
                    if (funct == 42 || funct == 43) return (funct == 42 ? "slt " : "sltu ") + srd + ", " + srs + ", " + srt;
            }
        } else if (op == 1) {
            // Only these four rt values are decoded; others fall through to ".word".
            String name = rt == 0 ? "bltz" : rt == 1 ? "bgez" : rt == 16 ? "bltzal" : rt == 17 ? "bgezal" : null;
            if (name != null) return name + " " + srs + ", " + branch;
        } else if (op == 2 || op == 3) {
            // The target keeps the top 4 bits of address + 4 and appends the 26-bit index shifted
            // left by 2: index 0x4000 at 0x80010000 gives 0x80010000.
            return (op == 2 ? "j " : "jal ") + hex((address + 4) & 0xf0000000L | ((word & 0x03ffffffL) << 2));
        } else if (op == 4 || op == 5) {
            return (op == 4 ? "beq " : "bne ") + srs + ", " + srt + ", " + branch;
        } else if (op == 6 || op == 7) {
            return (op == 6 ? "blez " : "bgtz ") + srs + ", " + branch;
        } else if (op >= 8 && op <= 14) {
            String[] r = {"addi","addiu","slti","sltiu","andi","ori","xori"};
            // andi, ori and xori (ops 12 to 14) show the immediate zero-extended in hex; the
            // others show it sign-extended in decimal.
            return r[op - 8] + " " + srt + ", " + srs + ", " + (op >= 12 ? String.format("0x%04X", imm) : String.valueOf(simm));
        } else if (op == 15) {
            return "lui " + srt + ", " + String.format("0x%04X", imm);
        } else if (op >= 16 && op <= 19) {
            int cop = op - 16;
            // rs values 0, 2, 4 and 6 map through rs / 2 to mfc, cfc, mtc and ctc; the coprocessor
            // register is printed as a bare number.
            if (rs == 0 || rs == 2 || rs == 4 || rs == 6) {
                String[] r = {"mfc", "cfc", "mtc", "ctc"};
                return r[rs / 2] + cop + " " + srt + ", $" + rd;
            }
            if (cop == 0 && word == 0x42000010) return "rfe";
            // Any other coprocessor word shows its low 25 bits raw.
            return "cop" + cop + " " + hex(word & 0x01ffffffL);
        }
        String mnemonic = null;
        switch (op) {
            case 32: mnemonic = "lb"; break;
            case 33: mnemonic = "lh"; break;
            case 34: mnemonic = "lwl"; break;
            case 35: mnemonic = "lw"; break;
            case 36: mnemonic = "lbu"; break;
            case 37: mnemonic = "lhu"; break;
            case 38: mnemonic = "lwr"; break;
            case 40: mnemonic = "sb"; break;
            case 41: mnemonic = "sh"; break;
            case 42: mnemonic = "swl"; break;
            case 43: mnemonic = "sw"; break;
            case 46: mnemonic = "swr"; break;
            case 50: mnemonic = "lwc2"; break;
            case 58: mnemonic = "swc2"; break;
        }
        if (mnemonic != null) {
            // GTE transfers name coprocessor registers by number.
            String target = (op == 50 || op == 58) ? "$" + rt : srt;
            return mnemonic + " " + target + ", " + simm + "(" + srs + ")";
        }
        return ".word " + hex(word & 0xffffffffL) + " ; unclassified opcode/data";
    }

    /**
     * Little-endian: the byte at o is the low byte.
     */
    static int readU16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o+1] & 0xff) << 8); }
    /**
     * Returns long so values of 2^31 and above stay positive.
     */
    static long readU32(byte[] b, int o) {
        return (b[o] & 0xffL) | ((b[o+1] & 0xffL) << 8)
            | ((b[o+2] & 0xffL) << 16) | ((b[o+3] & 0xffL) << 24);
    }
    /**
     * Always at least eight uppercase hex digits after "0x".
     */
    static String hex(long value) { return String.format(Locale.ROOT, "0x%08X", value); }

    /**
     * Backslashes are escaped first so the backslashes added by the later replacements are not
     * doubled.
     */
    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    /**
     * Creates missing parent directories; Files.write with no options creates or truncates the
     * file.
     */
    static void write(Path p, String text) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Streams the file through the digest in 64 KiB chunks and returns lowercase hex, two digits
     * per byte.
     */
    static String sha256(Path p) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(p)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) >= 0) digest.update(buffer, 0, n);
        }
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest()) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static void usage() {
        System.out.println("DiscTools inspect <raw.bin> <file-table.json>\n"
                + "DiscTools extract <raw.bin> <destination> <ISO-path> ...\n"
                + "DiscTools disassemble <PS-X-EXE> <listing.asm> [startWord] [wordCount]\n"
                + "All operations read the source without executing it. Outputs may be replaced.");
    }
}
