package javax.microedition.lcdui;

// Used as an extension of Form objects. Creates an extra intermediate form
// to be passed in as the Screen to be displayed at this level.
class ChoiceGroupScreen extends Form implements CommandListener {
	
	private String label = ""; 
	private Screen screen;
	private StringItem item;
	private Command backCommand = new Command(xorString(""), Command.BACK, 0);
	
	/**
	 * Creates the screen with the given title.
	 */
	public ChoiceGroupScreen(String title) {
		
		super(title);
			
		addCommandImpl(backCommand);
		setCommandListener(this);
	}
    
    void invokeMe(Screen returnScreen, String commandAction){
        screen = returnScreen;
        label = commandAction;
        this.append(new StringItem("", label));
    }
	
	public void commandAction(Command command, Displayable displayable) {
		synchronized (Display.LCDUILock) {
			if (command == backCommand){
				displayable.currentDisplay.setCurrent(screen);
			}
		}
	}
	
	private static String xorString(String s) {
    	char[] c = s.toCharArray();
    	for (int i = 0; i < c.length; i++) {
    		switch(i%5) {
    			case 0:
    				c[i] = (char)(c[i] ^ 19);
    				break;
    			case 1:
    				c[i] = (char)(c[i] ^ 57);
    				break;
    			case 2:
    				c[i] = (char)(c[i] ^ 12);
    				break;
    			case 3:
    				c[i] = (char)(c[i] ^ 41);
    				break;
    			default:
    				c[i] = (char)(c[i] ^ 98); 	
    		}
    	}
    	return new String(c);
    }
	
}
