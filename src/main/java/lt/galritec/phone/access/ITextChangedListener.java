/*
 * Callback the digit-box watchers call after each edit so the screen can recheck the code.
 */
package lt.galritec.phone.access;

public interface ITextChangedListener {

    void textChanged();

}
