/*
 * Tests a plug-in that labels each foreground pixel of 8- and 16-bit images by its layer depth,
 * counted inward from background and the image border. Test images are built from label tables
 * reduced to foreground, the plug-in runs through ImageJ with macro options answering its dialog,
 * and each slice is compared with the table. Further checks cover all slices and frames, the saved
 * thread count, and refusal of RGB or missing images.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.Prefs;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.*;

// Runs the plug-in as ImageJ runs a command: on a shown image, the dialog answered by macro options.
public class Size_to_SkeltonTest {
/**
 * A 10x7 table; the left bar touches the border, so its middle column reaches only 2, while the
 * detached block peaks at 3.
 */
static final int[] BARS={
1,1,1,0,0,0,0,0,0,0,
1,2,1,0,1,1,1,1,1,0,
1,2,1,0,1,2,2,2,1,0,
1,2,1,0,1,2,3,2,1,0,
1,2,1,0,1,2,2,2,1,0,
1,2,1,0,1,1,1,1,1,0,
1,1,1,0,0,0,0,0,0,0};

// Foreground (max) wherever a label is expected, background elsewhere.
static ImagePlus image(int max, int width, int[]... slices){
ImageStack stack=new ImageStack(width, slices[0].length/width);
for (int[] s : slices) {
		ImageProcessor ip=max==255 ? new ByteProcessor(width, s.length/width) : new ShortProcessor(width, s.length/width);
		// Any positive label becomes max, so one table serves as both input and expected result.
		for (int i=0; i<s.length; i++) ip.set(i, s[i]>0 ? max : 0);
		stack.addSlice(ip);
}
return new ImagePlus("test", stack);
}

// Returns what the plug-in printed: without an ImageJ window its messages go to System.out.
static String run(ImagePlus imp, String options){
PrintStream out=System.out;
ByteArrayOutputStream printed=new ByteArrayOutputStream();
System.setOut(new PrintStream(printed, true));
// ImageJ hands macro options only to threads named with the Run$_ prefix, so the dialog reads them
// instead of waiting.
Thread.currentThread().setName("Run$_test");
Macro.setOptions(options);
try {
		if (imp!=null) imp.show();
		IJ.runPlugIn(imp, "Size_to_Skelton", "");
}
finally {
		// Cleared in finally so a failing run leaves no options or redirected output for later
		// tests.
		Macro.setOptions(null);
		System.setOut(out);
}
return printed.toString();
}

static void assertLabels(ImagePlus imp, String options, int[]... expected){
run(imp, options);
for (int z=0; z<expected.length; z++)
		for (int i=0; i<expected[z].length; i++)
				assertEquals("slice "+(z+1)+" pixel "+i, expected[z][i], imp.getStack().getProcessor(z+1).get(i));
// Marked unchanged so closing asks nothing.
imp.changes=false;
imp.close();
}

@Test
public void labels8BitLayersFromBackgroundAndBorder(){
assertLabels(image(255, 10, BARS), "parallel=2", BARS);
}

@Test
public void labels16Bit(){
assertLabels(image(65535, 10, BARS), "parallel=2", BARS);
}

@Test
public void labelsEveryStackSliceAndKeepsThreadCount(){
int[] full={1,1,1,1,1, 1,2,2,2,1, 1,2,3,2,1, 1,2,2,2,1, 1,1,1,1,1};
int[] bar={0,0,0,0,0, 0,0,0,0,0, 1,1,1,1,1, 0,0,0,0,0, 0,0,0,0,0};
int[] block={0,0,0,0,0, 0,1,1,1,0, 0,1,2,1,0, 0,1,1,1,0, 0,0,0,0,0};
assertLabels(image(255, 5, full, bar, block), "parallel=2", full, bar, block);
assertEquals(2, (int)Prefs.get("thread_num.int", 0));
ImagePlus frames=image(255, 5, full, bar, block);
// Three frames, current frame 2: every frame must be labelled, not only the shown one.
frames.setDimensions(1, 1, 3);
frames.setT(2);
assertLabels(frames, "parallel=1", full, bar, block);
// A negative count is expected to be saved as 1.
assertLabels(image(255, 5, block), "parallel=-3", block);
assertEquals(1, (int)Prefs.get("thread_num.int", 0));
}

@Test
public void refusesOtherTypesAndNoImage(){
ImagePlus rgb=new ImagePlus("rgb", new ColorProcessor(4, 4));
rgb.getProcessor().set(5, 0xffffff);
assertTrue(run(rgb, "parallel=2").contains("Plugin requires 8- or 16-bit image"));
// The refused image must be left unchanged.
assertEquals(0xffffff, rgb.getProcessor().get(5));
assertEquals(0, rgb.getProcessor().get(6));
rgb.changes=false;
rgb.close();
assertTrue(run(null, "parallel=2").contains("No images are open."));
}
}
