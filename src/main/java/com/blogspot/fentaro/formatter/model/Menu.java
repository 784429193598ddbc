/*
 * Mutable bean for one list entry: a title, description and File plus checked, disabled and
 * play-icon flags, each with a getter and setter. BackupsFragment fills one per backup file and
 * flips checked on taps, while MenuAdapter reads title, description and checked to draw a row.
 * Menu does not override equals, so list lookups such as indexOf match by identity.
 */
package com.blogspot.fentaro.formatter.model;

import java.io.File;

public class Menu {

    private String title;
    private String description;
    private File file;
    private boolean checked;
    private boolean disabled;
    private boolean hasPlayIcon;

    public String getDescription() {
        return description;
    }

    public File getFile() {
        return file;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasPlayIcon() {
        return hasPlayIcon;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setChecked(final boolean checked) {
        this.checked = checked;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setDisabled(final boolean disabled) {
        this.disabled = disabled;
    }

    public void setFile(final File file) {
        this.file = file;
    }

    public void setHasPlayIcon(final boolean hasPlayIcon) {
        this.hasPlayIcon = hasPlayIcon;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
