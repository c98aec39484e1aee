package app.service;

public interface ValidatedItem {
    String getMessage();

    boolean isRequired();

    boolean isValid();
}
