import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Widget {
	/**
	 * 获取指定子项的高度
	 */
	public int measureItem(int targetIdx, MenuItem handle, int width);

	/**
	 * 定位子项
	 */
	public void placeItem(int targetIdx, int width, MenuItem handle);

	/**
	 * 判断子项是否可见
	 */
	public boolean isVisible(int targetIdx);

	/**
	 * 设置窗口子项的滚动偏移
	 */
	public void setScroll(int targetIdx, int yOffset);

	/**
	 * 绘制子项
	 */
	public void paintItem(int targetIdx, MenuItem handle, Graphics g);

	/**
	 * 绘制子项
	 */
	public void paintSlot(int slotIdx, Graphics g, MenuItem handle);

	/**
	 * 移动子项
	 */
	public void moveItem(int slotIdx, MenuItem handle, int xOffset, int yOffset);

	/**
	 * 修改文本(如需)以适配指定宽度
	 */
	public String formatText(int slotIdx, int width, int height);

	/**
	 * 判断某个点是否点击到了子项
	 */
	public boolean isHit(int x, int y);

	/**
	 * 检查子项是否较大,无法完整放入窗口
	 */
	public int getSize(int slotIdx);

	/**
	 * 获取子项Y坐标
	 */
	public int getOffset(int slotIdx);

	/**
	 * 获取子项列号
	 */
	public int getColumn(int slotIdx);

	/**
	 * 设置是否激活选中项
	 */
	public void setEnabled(int slotIdx, int i, boolean enabled);

	/**
	 * 设置子项绘制边界,超出的部分会被裁剪
	 */
	public void setBounds(int slotIdx, int width);

	/**
	 * 设置子项横向对齐方式
	 */
	public void setAlign(int slotIdx, int horiz);

	/**
	 * 选中子项触发事件
	 */
	public void onSelect(int slotIdx);

	public void onRemove(int slotIdx);

	/**
	 * 判断子项是否可获得焦点
	 */
	public boolean canScroll(int slotIdx);

	/**
	 * 清理所有子项信息
	 */
	public void clearAll();

	/**
	 * 刷新子项信息
	 */
	public void refresh();

	public void attach(int slot, MenuItem handle, int flags);

	/**
	 * 获取改窗口子项资源是否就绪
	 */
	public boolean isReady(int slotIdx);

	/**
	 * 该窗口子项初始化
	 */
	public void drawBox(int slotIdx, MenuItem handle, int selNum, int unselNum,
			int flgs);

	/**
	 * 该窗口添加标签组件
	 */
	public void addLabel(int slot, MenuItem handle, String label, Sprite icon,
			int flags);

	/**
	 * 该窗口添加图标组件
	 */
	public void addIcon(int slot, MenuItem handle, String label, Image icon,
			int flags);

	/**
	 * 设置窗口子项位置
	 */
	public void resize(MenuItem handle, int width, int height);

	/**
	 * 该窗口添加按钮组件
	 */
	public void addButton(int slot, MenuItem handle, int x, int y,
			String label, Sprite picture, Image[] image, int flags);

	/**
	 * 该窗口添加选项组件
	 */
	public void addOption(int s, MenuItem handle, int x, String label,
			Sprite cursor, Image[] icons, String[] opts,
			Sprite leftArrow, Image[] leftImgs, int flgs2);

	public void addRow(int slot, MenuItem handle, int x, String album,
			Sprite pic, Image[] images, int t2y, int selRes, int rows);

	/**
	 * 在当前点处添加一个菜单链接
	 */
	public void addLink(int slot, MenuItem handle, int x, int y, String label,
			String link, Sprite picture, Image[] image, int flags,
			int id);

	/**
	 * 设置窗口子项
	 */
	public void setItem(int slot, MenuItem handle, int id);

	/**
	 * 设置窗口子项位置
	 */
	public void bindItem(int slot, MenuItem handle);

	/**
	 * 绘制窗口所有子项来
	 */
	public void paint(Graphics g, int x, int y, int w);
}
