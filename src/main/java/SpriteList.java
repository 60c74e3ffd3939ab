import java.util.Vector;

// The game's lists of enemies, bullets and effects; callers walk it by index.
public final class SpriteList {

	public int size;

	private final Vector items = new Vector();

	public final void add(Object item) {
		this.items.addElement(item);
		this.size++;
	}

	public final Object get(int index) {
		return this.items.elementAt(index);
	}

	public final void remove(int index) {
		this.items.removeElementAt(index);
		this.size--;
	}

	public final void clear() {
		this.items.removeAllElements();
		this.size = 0;
	}
}
