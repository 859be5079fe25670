package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.Main in MicroEmulator's headless emulator, the way a player starts it, and reads the
 * running game's state. The game's classes live in the emulator's MIDlet class loader, so they are
 * reached by name.
 */
public final class GameDriver {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   public final Object midlet;
   public final Object canvas;
   private final ClassLoader loader;

   private GameDriver(Object midlet) throws Exception {
      this.midlet = midlet;
      this.loader = midlet.getClass().getClassLoader();
      Object c = null;
      while (c == null) {
         Thread.sleep(50);
         c = midlet.getClass().getField("canvas").get(null);
      }
      this.canvas = c;
   }

   /** Starts the game with a fresh in-memory record store and waits for the sound prompt. */
   public static GameDriver start() throws Exception {
      new Thread() {
         public void run() {
            Headless.main(new String[]{"--rms", "memory", "--appclasspath", "target/classes", "--propertiesjad", "game.jad", "game.Main"});
         }
      }.start();
      Object m = null;
      for (int i = 0; i < 400 && (m == null || !m.getClass().getName().equals("game.Main")); i++) {
         Thread.sleep(50);
         m = MIDletBridge.getCurrentMIDlet();
      }
      GameDriver d = new GameDriver(m);
      d.waitState(2, 20000);
      return d;
   }

   public Class type(String name) throws Exception {
      return loader.loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
   }

   private Field field(Object target, String name) throws Exception {
      Class c = target instanceof String ? type((String) target) : target.getClass();
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** Reads a field: target is a class name (static field) or an object of the game. */
   public Object get(Object target, String name) throws Exception {
      return field(target, name).get(target instanceof String ? null : target);
   }

   public int getInt(Object target, String name) throws Exception {
      return ((Number) get(target, name)).intValue();
   }

   public void set(Object target, String name, Object value) throws Exception {
      field(target, name).set(target instanceof String ? null : target, value);
   }

   /** Calls a method by name and argument count: target is a class name (static) or an object. */
   public Object call(Object target, String name, Object[] args) throws Exception {
      Class c = target instanceof String ? type((String) target) : target.getClass();
      for (; c != null; c = c.getSuperclass()) {
         Method[] ms = c.getDeclaredMethods();
         for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
               ms[i].setAccessible(true);
               // A method handle, not Method.invoke: after 15 calls Method.invoke defines an
               // accessor class through the MIDlet class loader, which refuses it.
               MethodHandle h = MethodHandles.lookup().unreflect(ms[i]);
               try {
                  return (target instanceof String ? h : h.bindTo(target)).invokeWithArguments(args);
               } catch (Exception e) {
                  throw e;
               } catch (Throwable e) {
                  throw (Error) e;
               }
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   public int state() throws Exception {
      return getInt("GameCanvas", "screenState");
   }

   /** Presses and releases a key as the player does, held for a few frames. */
   public void press(int keyCode) throws Exception {
      call(canvas, "keyPressed", new Object[]{new Integer(keyCode)});
      Thread.sleep(150);
      call(canvas, "keyReleased", new Object[]{new Integer(keyCode)});
      Thread.sleep(150);
   }

   /** Holds a key down for the given time. */
   public void hold(int keyCode, int millis) throws Exception {
      call(canvas, "keyPressed", new Object[]{new Integer(keyCode)});
      Thread.sleep(millis);
      call(canvas, "keyReleased", new Object[]{new Integer(keyCode)});
      Thread.sleep(100);
   }

   public void waitState(int state, int millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (state() == state && !((Boolean) get("GameCanvas", "inLoading")).booleanValue()) {
            return;
         }
         Thread.sleep(50);
      }
      throw new AssertionError("screen " + state + " not reached, at " + state());
   }

   /** Draws the current frame into an image and returns its pixels. */
   public int[] frame() throws Exception {
      Image img = Image.createImage(240, 320);
      call(canvas, "paint", new Object[]{img.getGraphics()});
      int[] rgb = new int[240 * 320];
      img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
      return rgb;
   }
}
