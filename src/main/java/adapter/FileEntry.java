package adapter;

/**
 * One row of the folder browser. Types: 1 "..", 2 directory, 0 other file, 3 .hex, 4 .bin, 5 .dfu.
 */
public class FileEntry implements Comparable<FileEntry> {
    private final String name;
    private final byte type;

    public FileEntry(String name, byte type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public byte getType() {
        return type;
    }

    // ".." first, then folders, then files; within each group by name, ignoring case.
    private int group() {
        return type == 1 ? 0 : type == 2 ? 1 : 2;
    }

    @Override
    public int compareTo(FileEntry other) {
        int d = group() - other.group();
        return d != 0 ? d : name.compareToIgnoreCase(other.name);
    }
}
