/**
 * Marks the classes that put an editor of their own on the display (the phone's text box or the
 * built-in text field).
 */
interface Displayer
{
}
