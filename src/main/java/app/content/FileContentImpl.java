/*
 * A mutable holder for the fields that FileContent exposes, with a setter for each field and a
 * copy method. The content type is not stored: it is worked out from the name on each call.
 */
package app.content;

public class FileContentImpl implements FileContent {
    private Type type;
    private String name;
    private long size;
    private String customInfo;
    private boolean enabled;

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String getContentType() {
        // Returns null when there is no name or no dot. Otherwise returns the text after the last
        // dot: "report.final.pdf" gives "pdf", and a name ending in a dot gives an empty string.
        if (name == null || name.lastIndexOf('.') < 0) {
            return null;
        }
        return name.substring(name.lastIndexOf('.') + 1);
    }

    @Override
    public String getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Copies each field, so later setter calls on either object leave the other unchanged.
     */
    public FileContentImpl copy() {
        FileContentImpl copy = new FileContentImpl();
        copy.type = type;
        copy.name = name;
        copy.size = size;
        copy.customInfo = customInfo;
        copy.enabled = enabled;
        return copy;
    }
}
