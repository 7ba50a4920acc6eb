/**
 * Menu text item whose selection pushes its command to AudioControl.
 */
public final class Mover extends TextItem
{

    public Mover(Menu menu, Rect rect, int info[])
    {
        super(menu, rect, info);
    }

    public final void onSelect()
    {
        AudioControl.pushState(command);
    }
}
