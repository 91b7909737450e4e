/*
 * Shows up to three startup forms when resource string 10 is present. The constructor reads a time
 * limit and bumps a launch counter kept in record "pc". update builds the forms lazily, prepares a
 * form whenever currentForm changes, and maps the form's results to a return value: 4 to move on,
 * 0 to stay. It can also set done, which destroys the app. handleCommand switches forms by command
 * id. With no string 10, update returns 2 at once and getKind reports 2.
 */
import javax.microedition.lcdui.Image;

public final class StartupMenu implements Runnable {
  MenuItem menuForm;
  
  private MenuItem[] forms;
  
  private String linkUrl = Resources.getString(10);
  
  int currentForm;
  
  int pageCount;
  
  int limit;
  
  boolean flagA;
  
  private int count;
  
  private int maxCount;
  
  private boolean noLink;
  
  boolean linkEnabled = (linkUrl != null);
  
  private Image[] images;
  
  boolean done;
  
  public StartupMenu() {
    // noLink is true unless the string equals "nolink", including when it is null.
    noLink = !"nolink".equals(linkUrl);
    String s;
    if ((s = Resources.getString(11)) != null)
      limit = Integer.parseInt(s) * 1000; 
    if ((s = Resources.getString(12)) != null) {
      maxCount = Integer.parseInt(s);
      if (maxCount != 0) {
        byte[] data;
        if ((data = Resources.readRecord("pc")) != null) {
          // The counter is stored as one signed byte, so after 127 the stored value becomes −128.
          count = data[0];
        } else {
          data = new byte[1];
        } 
        count++;
        data[0] = (byte)count;
        Resources.writeRecord("pc", data, 1);
      } 
    } 
  }
  
  public final boolean handleCommand(int id) {
    if (!linkEnabled)
      return false; 
    if (id == 2) {
      Device.stopSounds();
      currentForm = 0;
    } else if (id == 4) {
      currentForm = 2;
    } else if (id == 3) {
      pageCount = 0;
      currentForm = 1;
    } else if (id == 5) {
      flagA = false;
      currentForm = 2;
    } else if (id == 6) {
      flagA = false;
    } else if (id == 7) {
      flagA = true;
    } 
    return true;
  }
  
  public final int update(int tick) {
    if (!linkEnabled)
      return 2; 
    if (done)
      return 0; 
    int result = 0;
    if (forms == null)
      buildForms(); 
    // Switching forms prepares the new form and skips its update for this tick.
    if (menuForm == null || menuForm != forms[currentForm]) {
      menuForm = forms[currentForm];
      menuForm.prepare();
    } else {
      int[] r;
      if ((r = menuForm.update(tick)) != null) {
        // Result 1 on form 0 past the launch limit diverts to form 2; on form 1 it sets flagA;
        // otherwise the screen returns 4.
        if (r[1] == 1) {
          if (currentForm == 0 && count > maxCount) {
            currentForm = 2;
          } else {
            if (currentForm == 1)
              flagA = true; 
            result = 4;
          } 
        } else if (r[1] == 24) {
          // Result 24 opens the link and then ends the app through done.
          GameMidlet.openUrl(linkUrl);
          done = true;
        } else if (r[1] == 13) {
          result = 4;
        } else if (r[1] == 6) {
          done = true;
        } 
      } 
    } 
    // Leaving drops the forms, so the next update rebuilds them.
    if (result != 0) {
      Device.stopSounds();
      menuForm = null;
      forms = null;
    } 
    if (done)
      try {
        GameMidlet.instance.destroyApp(false);
      } catch (Exception exception) {} 
    return result;
  }
  
  public final void run() {}
  
  public final void buildForms() {
    images = new Image[1];
    images[0] = Resources.getImage(8388608);
    String s = Resources.getText(786449);
    if (maxCount > 0) {
      if (count > maxCount) {
        s = Resources.getText(786451);
      } else {
        // Launches left include the current one: maxCount 5 and count 3 give "3".
        String[] a = { "" + (maxCount - count + 1) };
        s = s + "\\n\\n" + Resources.format(Resources.getText(786450), a);
      } 
    } 
    String s1;
    if (noLink) {
      Resources.showOption(24, 262179, null, 0);
      String s2 = Resources.getText(851978);
      s1 = s2 + Resources.getAltText(2);
    } else {
      s1 = Resources.getText(851978) + "\\n\\n" + Resources.getText(786452);
    } 
    Resources.showOption(13, 262171, null, 2);
    forms = new MenuItem[3];
    String caption = Resources.getText(262209);
    forms[0] = new MenuItem();
    forms[0].init(1, 1, 1);
    forms[0].setCaption(caption, (Image)null, 1);
    forms[0].setItem(0, 1, s, (Image[])null, 0);
    forms[0].softKeys[0] = 1;
    forms[0].layout(Resources.getScreenWidth(), Resources.getScreenHeight(), false);
    // A zero limit picks a different text that carries no time value.
    if (limit == 0) {
      s = Resources.getText(786455);
    } else {
      String[] args = { Resources.getString(11) };
      s = Resources.format(Resources.getText(786454), args);
    } 
    forms[1] = new MenuItem();
    forms[1].init(1, 1, 1);
    forms[1].setCaption(caption, (Image)null, 1);
    forms[1].setItem(0, 1, s, (Image[])null, 0);
    forms[1].softKeys[0] = 1;
    forms[1].layout(Resources.getScreenWidth(), Resources.getScreenHeight(), false);
    forms[2] = new MenuItem();
    forms[2].init(1, 2, 1);
    forms[2].setCaption(Resources.getText(786453), (Image)null, 1);
    forms[2].setItem(0, 1, null, images, 0);
    forms[2].setItem(1, 1, s1, (Image[])null, 0);
    // Form 2 gets soft key 24 only when noLink is true; its second key is 6 (ends the app) past
    // the launch limit, otherwise 13 (returns 4).
    if (noLink)
      forms[2].softKeys[0] = 24; 
    if (count > maxCount) {
      forms[2].softKeys[1] = 6;
    } else {
      forms[2].softKeys[1] = 13;
    } 
    forms[2].layout(Resources.getScreenWidth(), Resources.getScreenHeight(), false);
  }
  
  public final String getTitle() { return linkEnabled ? Resources.getText(327684) : null; }
  
  public final int getKind() { return linkEnabled ? 4 : 2; }
}
