/*
 * Setters for profile fields. All except setUserId take boxed or String values, so null can be
 * passed.
 */
package app.service;

public interface ProfileWriter {
    void setAge(Integer age);

    void setEmail(String email);

    void setLastSeen(Long timestamp);

    void setLocale(String locale);

    void setPoints(Long points);

    void setToken(String token);

    void setUserId(long userId);
}
