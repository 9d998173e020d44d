/*
 * Plays a vector of images in one image item on a timer. startAnimation cancels any running timer
 * and schedules a TimerCallbackTask built with this screen and command 1005. handleCommand treats
 * 1005 as "show the next frame", wrapping to the first frame, and then repaints. stopAnimation
 * cancels the timer, and setFrame shows a given image directly.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Screen for animation (smiley viewing)
 *
 */
class AnimationScreen extends BaseScreen{
  private Timer timer;
  private Vector frames;
  private ImageItem view;
  /**
   * Index of the next frame to show, reset to 0 on each start.
   */
  private int frameIndex = 0;
  
  /**
   * Creates the screen
   */
  public AnimationScreen(Display display){
    super(display);
    content.animated = true;
    
    setLayout(1);
    
    view = new ImageItem(this, null, false);
    append(view);
    
    setFocus(0);
  }
  
  
  /**
   * Implements command handler
   */
  public void handleCommand(int command){
    switch(command){
      case 1005:{
        if(frames!=null && frames.size()>0){
          // Wraps before reading: with 3 frames the index goes 0, 1, 2, then 3 resets to 0.
          if(frameIndex > frames.size()-1)
            frameIndex = 0;
          
          Image f = (Image) frames.elementAt(frameIndex);
          frameIndex++;
          view.setImage(f);
          repaint();
        }
      }break;
      default:
        super.handleCommand(command);
    }
  }
  
  
  /**
   * Starts the animation
   */
  public final void startAnimation(Vector frames, int frameDelay){
    // Cancelling first keeps two timers from driving the same frames.
    stopAnimation();
    this.frames = frames;
    this.frameIndex = 0;
    timer = new Timer();
    TimerCallbackTask tct = new TimerCallbackTask(this, 1005);
    timer.schedule(tct, frameDelay, frameDelay);
  }
  
  /**
   * Stops the animation (if any)
   *
   */
  public final void stopAnimation(){
    if(timer!=null){
      try{
        timer.cancel(); 
      }catch(Throwable e){
        Utils.logError(e);
      }
      timer = null;
    }
  }  
  
  /**
   * Sets next animation frame
   * @param frame
   */
  public final void setFrame(Image frame){
    view.setImage(frame);
  }
}
