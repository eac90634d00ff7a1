package app.core.data.forum;

public class ForumInfo {
    public String id;
    public String name;
    /**
     * "-1" for a top-level forum.
     */
    public String parentId;
    /**
     * A forum that only holds sub-forums.
     */
    public boolean subOnly;
    public boolean hasNew;

    /**
     * The name, as list rows show it.
     */
    @Override
    public String toString() {
        return name;
    }
}
