package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

/** Stand-in for Minecraft's vertical layout: children stacked from a top edge, centred on an x. */
public class LinearLayout {
    private final List<AbstractWidget> children = new ArrayList<>();
    private int centerX;
    private int top;

    public <T extends AbstractWidget> T addChild(T child) {
        children.add(child);
        return child;
    }

    /**
     * The x given here is the layout's centre, where the real layout's setPosition sets its
     * top-left corner.
     */
    public void setPosition(int centerX, int top) {
        this.centerX = centerX;
        this.top = top;
    }

    public void arrangeElements() {
        int y = top;
        for (AbstractWidget child : children) {
            child.setX(centerX - child.getWidth() / 2);
            child.setY(y);
            y += child.getHeight() + 4;
        }
    }

    public List<AbstractWidget> children() { return children; }
}
