/*
 * Receives display strings (title, subtitle, label, note, placeholder, prefix, suffix and footer),
 * each through its own setter.
 */
package app.service;

public interface TextSink {
    void setLabel(String label);

    void setNote(String note);

    void setPlaceholder(String placeholder);

    void setPrefix(String prefix);

    void setSubtitle(String subtitle);

    void setSuffix(String suffix);

    void setTitle(String title);

    void setFooter(String footer);
}
