import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callbacks through which the node map drives one screen: per-frame updates, input, painting,
 * step-by-step loading, and building slot items from rows.
 */
public interface Widget {
	/**
	 * Updates the shown node each frame; returns the jump target (-1 none)
	 */
	public int updateNode(int node, MenuItem item, int dt);

	/**
	 * The map has arrived at node, coming from oldNode
	 */
	public void enterNode(int oldNode, int node, MenuItem item);

	/**
	 * Chooses a pair node's branch: true for its first target
	 */
	public boolean takeFirstBranch(int node);

	/**
	 * Called on every jump to a target (0 or more), also one without a node (a command)
	 */
	public void onJump(int node, int target);

	/**
	 * Paints the shown node
	 */
	public void paintItem(int node, MenuItem item, Graphics g);

	/**
	 * Paints a slot node's menu item
	 */
	public void paintSlot(int node, Graphics g, MenuItem item);

	/**
	 * A key event for the shown node (type 0 pressed, 1 released, 2 repeated, 3 a soft-key command)
	 */
	public void keyEvent(int node, MenuItem item, int key, int type);

	/**
	 * The text of string id for a slot's row (-1 its caption)
	 */
	public String formatText(int slot, int id, int row);

	/**
	 * True when group's resources stay loaded beside other's: no unloading or loading between them
	 */
	public boolean sharesResources(int group, int other);

	/**
	 * The number of steps that load a group
	 */
	public int getGroupSteps(int group);

	/**
	 * The number of steps that load a node
	 */
	public int getNodeSteps(int node);

	/**
	 * The percentage of the progress bar kept for decoding the images after the steps
	 */
	public int getImagePercent(int node);

	/**
	 * Loading for node and its group starts (on true) or has ended (on false)
	 */
	public void setLoading(int node, int group, boolean on);

	/**
	 * Does step number step of loading group
	 */
	public void loadGroupStep(int group, int step);

	/**
	 * Does step number step of loading node
	 */
	public void loadNodeStep(int node, int step);

	/**
	 * The map leaves group: it can be unloaded
	 */
	public void unloadGroup(int group);

	public void leaveNode(int node);

	/**
	 * True when node goes on the back stack as the map leaves it
	 */
	public boolean goesOnStack(int node);

	/**
	 * The program resumes
	 */
	public void resume();

	/**
	 * The trial's time is up
	 */
	public void refresh();

	/**
	 * A slot's item: 0 made, 1 its rows added, 2 about to be shown, 3 shown
	 */
	public void onItemPhase(int slot, MenuItem item, int phase);

	/**
	 * True when slot is to be built now
	 */
	public boolean isReady(int slot);

	/**
	 * Initialises a slot's item
	 */
	public void initItem(int slot, MenuItem item, int hFlags, int rows,
			int vFlags);

	/**
	 * Adds the item's caption, with a sprite
	 */
	public void addLabel(int slot, MenuItem item, String text, Sprite icon,
			int align);

	/**
	 * Adds the item's caption, with an image
	 */
	public void addIcon(int slot, MenuItem item, String text, Image icon,
			int align);

	/**
	 * Puts command cmd on soft key which (0 or 1)
	 */
	public void setSoftKey(MenuItem item, int cmd, int which);

	/**
	 * Adds a button row
	 */
	public void addButton(int slot, MenuItem item, int row, int kind,
			String text, Sprite gfx, Image[] images, int target);

	/**
	 * Adds a choice row
	 */
	public void addOption(int slot, MenuItem item, int row, String label,
			Sprite arrows, Image[] arrowImages, String[] choices,
			Sprite choiceGfx, Image[] choiceImages, int target);

	/**
	 * Adds a gauge row showing value out of max, with arrow graphics.
	 */
	public void addGauge(int slot, MenuItem item, int row, String label,
			Sprite arrows, Image[] arrowImages, int value, int max, int target);

	/**
	 * Adds a row of a title and its text under a picture
	 */
	public void addText(int slot, MenuItem item, int row, int justify, String title,
			String text, Sprite gfx, Image[] images, int align,
			int height);

	/**
	 * Sets the item's style
	 */
	public void setItemStyle(int slot, MenuItem item, int style);

	/**
	 * Lays the item out
	 */
	public void bindItem(int slot, MenuItem item);

	/**
	 * Paints the screen while the map loads (progress in percent)
	 */
	public void paint(Graphics g, int progress, int oldGroup, int newGroup);
}
