/*
 * Computes, in place, a layered depth map of foreground pixels (those at the image's maximum
 * value) in each 8- or 16-bit slice. Each foreground pixel gets the pass number at which it is
 * first reached by 4-neighbour erosion from background or from the image border. setup records the
 * current image and its foreground value, then run asks for a thread count. Worker threads take
 * slice numbers from a shared counter, so each slice is processed by one thread, and the image is
 * redrawn once all threads finish.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.util.concurrent.atomic.AtomicInteger;

public class Size_to_Skelton implements PlugInFilter{
ImagePlus imp;
/**
 * Foreground value: 255 for 8-bit images, 65535 for 16-bit images; a pixel is unprocessed while it
 * still holds this value.
 */
int maxvalue=0;
ImageProcessor ip2;
int thread_num_;

/**
 * Returning 0 cancels processing; the current window's image is used rather than the passed
 * argument.
 */
public int setup(String arg, ImagePlus imp){
if (IJ.versionLessThan("1.32c")) {
		IJ.showMessage("Error", "Please Update ImageJ.");
		return 0;
}
if (WindowManager.getIDList() == null) {
		IJ.error("No images are open.");
		return 0;
}
imp = WindowManager.getCurrentImage();
this.imp = imp;
if (imp.getType()!=ImagePlus.GRAY8 && imp.getType()!=ImagePlus.GRAY16) {
		IJ.showMessage("Error", "Plugin requires 8- or 16-bit image");
		return 0;
}
else if(imp.getType()==ImagePlus.GRAY8)
		this.maxvalue=255;
else if(imp.getType()==ImagePlus.GRAY16)
		this.maxvalue=65535;
return DOES_8G+DOES_16;
}

public void run(ImageProcessor ip){
final int nslice=imp.getStackSize();
final int Fwidth=imp.getWidth();
final int Fheight=imp.getHeight();
final int Fmaxvalue=maxvalue;
		
// The thread count is saved as a preference, defaulting to 6, and is raised to at least 1.
thread_num_= (int)Prefs.get("thread_num.int",6);
GenericDialog gd = new GenericDialog("Euclidean value");
gd.addNumericField("Parallel Threads", thread_num_, 0);
gd.showDialog();
if (gd.wasCanceled()) return ;
thread_num_ = (int) gd.getNextNumber();
if (thread_num_<=0) thread_num_=1;
Prefs.set("thread_num.int",thread_num_);
final AtomicInteger nextSlice = new AtomicInteger(1);

Thread[] threads=newThreadArray();
for (int ithread = 0; ithread < threads.length; ithread++) {
		threads[ithread] = new Thread(){{setPriority(Thread.NORM_PRIORITY);}
		public void run(){
		int i;
		// getAndIncrement hands each slice index from 1 to nslice to exactly one thread.
		for(i = nextSlice.getAndIncrement(); i <= nslice; i=nextSlice.getAndAdd(1))
		{
		ImageProcessor ip2;
		ImageStack sta= imp.getStack();
if (nslice>1) {
				ip2 = sta.getProcessor(i);
				IJ.showProgress(i,nslice);
		}
		else ip2=imp.getProcessor();
		int pixelCount=ip2.getPixelCount();
		int f,e=0;
		int j=0;
		int k=0;
		int l=0,m=0,n=0,o=0;
		int foregroundLeft=255;
		int row=0;
		int depth=0,value=0;
		// Repeats passes until a pass finds no foreground pixel left. For example, a bar three
		// rows tall in a zero background gets 1 on its outer rows in pass 1 and 2 on its middle
		// row in pass 2, and pass 3 then stops.
		while(foregroundLeft==255){
		if (IJ.escapePressed())
		return;
		k=0;
		foregroundLeft=0;
		n++;
		depth++;
		for(f=0;f<pixelCount;f++){
		l=0;m=0;e=0;
		// k is the column of f, wrapping at the image width.
		if(k==Fwidth)
		k=0;
		value=ip2.get(f);
		if(value==Fmaxvalue){
		if(depth>=Fmaxvalue){
		depth=Fmaxvalue-1;
		}
		row=f/Fwidth;
		// -1 marks a neighbour lying outside the image
		if(f<Fwidth){
		if(f>0 && f<Fwidth-1){
		l=ip2.get(f-1);
		m=ip2.get(f+1);
		n=-1;
		o=ip2.get(f+Fwidth);
		e=1;
		}
		else if(f==0){
		l=-1;
		m=ip2.get(f+1);
		n=-1;
		o=ip2.get(f+Fwidth);
		e=1;
		}
		else if(f==Fwidth-1){
		l=ip2.get(f-1);
		m=-1;
		n=-1;
		o=ip2.get(f+Fwidth);
		e=1;
		}
		}
		else if(row>=Fheight-1){
		if(f==pixelCount-1){
		l=ip2.get(f-1);
		m=-1;
		n=ip2.get(f-Fwidth);
		o=-1;
		e=1;
		}
		else if(k==0){
		l=-1;
		m=ip2.get(f+1);
		n=ip2.get(f-Fwidth);
		o=-1;
		e=1;
		}
		else{
		l=ip2.get(f-1);
		m=ip2.get(f+1);
		n=ip2.get(f-Fwidth);
		o=-1;
		e=1;
		}
		}
		else if(k==0 && f>Fwidth-1&& row<(Fheight-1)){
		l=-1;
		m=ip2.get(f+1);
		n=ip2.get(f-Fwidth);
		o=ip2.get(f+Fwidth);
		e=1;
		}
		else if(k==Fwidth-1 && f>Fwidth-1&& row<(Fheight-1)){
		l=ip2.get(f-1);
		m=-1;
		n=ip2.get(f-Fwidth);
		o=ip2.get(f+Fwidth);
		e=1;
		}
		else{
		l=ip2.get(f-1);
		m=ip2.get(f+1);
		n=ip2.get(f-Fwidth);
		o=ip2.get(f+Fwidth);
		}
		// Neighbours are compared with j, which equals depth-1. Pixels labelled earlier in this
		// same pass therefore hold depth and cannot spread the label further within the pass.
		// Border pixels (e==1) are labelled unconditionally.
		if(l==j||m==j||n==j||o==j||e==1){
		ip2.set(f,depth);
		e=0;
		}
		foregroundLeft=255;
		}
		k++;
		}
		j++;
		}
		}
		}};
		}
		startAndJoin(threads);
		
		imp.show();
		imp.getProcessor().resetMinAndMax();
		imp.updateAndRepaintWindow();
		imp.unlock();
		}
		
/**
 * Uses the smaller of the processor count and the chosen thread count, never fewer than 1.
 */
private Thread[] newThreadArray() {
		int n_cpus = Runtime.getRuntime().availableProcessors();
		if (n_cpus>thread_num_) n_cpus=thread_num_;
		if (n_cpus<=0) n_cpus=1;
		return new Thread[n_cpus];

		}

/**
 * Starts all threads before joining any of them, so the threads run concurrently; an interrupt
 * while waiting is rethrown unchecked.
 */
public static void startAndJoin(Thread[] threads){
		for (int ithread = 0; ithread < threads.length; ++ithread) {
		threads[ithread].setPriority(Thread.NORM_PRIORITY);
		threads[ithread].start();
		}
		try {
		for (int ithread = 0; ithread < threads.length; ++ithread)
		threads[ithread].join();
		}
		catch (InterruptedException ie) {throw new RuntimeException(ie);}
		}
		}
