package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Stand-in for the outside "more games" portal SDK: a plain list of the entries set through the
 * static setters (the titles, or with icons the descriptions as labels). Choosing an entry opens
 * its URL through the MIDlet's platformRequest; Back hands control to the listener.
 */
public class MenuScreen implements CommandListener {
   private static String[] titles;
   private static Image[] icons;
   private static String[] descriptions;
   private static String[] urls;
   private final MenuScreenListener listener;
   private final List list;
   private final Command back = new Command("Trở về", Command.BACK, 1);

   /**
    * Titles and icons replace each other: the one set last is shown.
    */
   public static void setTitles(String[] t) {
      titles = t;
      icons = null;
   }

   public static void setIcons(Image[] i) {
      icons = i;
      titles = null;
   }

   public static void setDescriptions(String[] d) {
      descriptions = d;
   }

   public static void setUrls(String[] u) {
      urls = u;
   }

   public MenuScreen(Display display, GameCanvas canvas, int width, int height, int mode,
         boolean a, boolean b, MenuScreenListener listener) {
      this.listener = listener;
      this.list = new List("", List.IMPLICIT);
      for (int i = 0; i < urls.length; i++) {
         this.list.append(titles != null ? titles[i] : descriptions[i],
               icons != null ? icons[i] : null);
      }
      this.list.addCommand(this.back);
      this.list.setCommandListener(this);
      display.setCurrent(this.list);
   }

   public void commandAction(Command c, Displayable d) {
      if (c == this.back) {
         this.listener.menuClosed();
      } else {
         try {
            GameCanvas.game.platformRequest(urls[this.list.getSelectedIndex()]);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
