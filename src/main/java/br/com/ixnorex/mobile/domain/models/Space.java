package br.com.ixnorex.mobile.domain.models;

/**
 * A publisher's hotspot space: its Wi-Fi SSID (name) and the id of the publisher that owns it.
 */
public class Space {

    private int id;
    private String type;
    private String name;
    private String publisher;

    /**
     * name is the Wi-Fi SSID. publisher holds the owning publisher's id as text, not a number.
     */
    public Space(int id, String type, String name, String publisher) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.publisher = publisher;
    }

    public String getName() {
        return name;
    }

    public String getPublisher() {
        return publisher;
    }
}
