package com.brivetor.tvlatinauk.model.pojo;

/**
 * One episode of a series: its stream id on the server, its title and its file extension.
 */
public class Episode {
    private final String id;
    private final String title;
    private final String containerExtension;

    public Episode(String id, String title, String containerExtension) {
        this.id = id;
        this.title = title;
        this.containerExtension = containerExtension;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContainerExtension() {
        return containerExtension;
    }
}
