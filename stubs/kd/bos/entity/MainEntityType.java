// Plain stand-in of the host platform's class, not the host itself: only the members this module calls, in memory.
package kd.bos.entity;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
