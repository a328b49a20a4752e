/*
 * A form that shows one text in an unlabeled StringItem and, on its own Back command, returns the
 * display to the screen given to invokeMe.
 */
package javax.microedition.lcdui;

class ChoiceGroupScreen extends Form implements CommandListener
{

	private Screen screen;
	private String text="";
	private StringItem item;
	private Command back=new Command("Back", Command.BACK, 0);
	
	public ChoiceGroupScreen(String title)
	{
		super(title);
		addCommandImpl(back);
		setCommandListener(this);
		
	}
	
	/**
	 * Each call appends another item, so repeated calls add to the earlier text.
	 */
	void invokeMe(Screen returnScreen, String texttoshow)
	{		
		screen = returnScreen;
		text = texttoshow;	
	    StringItem item = new StringItem("", text);		
		append(item);		
		
		
	}

	public void commandAction(Command c, Displayable d)
	{
		synchronized(Display.LCDUILock)
		{
			if (c == back)
				d.currentDisplay.setCurrent(screen);
		}
	}
}
