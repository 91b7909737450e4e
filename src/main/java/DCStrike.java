import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * DCStrike MIDlet.
 *
 * Loads the game resources step by step and then drives the active menu map:
 * ticking, painting and input handling.
 */
public class DCStrike extends GameMidlet {

	/** Maps for the different screens in the application. */
	private AnimatedMap mainScreen, altScreen;
	/** The current animation state of the game. */
	AnimatedMap current;
	/** The next animation state of the game (for transitions and loading). */
	private AnimatedMap next;

	/** Flag denoting whether the application assets have yet been loaded. */
	private static boolean loaded = false;
	/** Flag denoting whether application is currently loading. */
	private boolean loading, commandsLoaded;

	/** The number of loading steps completed so far. */
	private int barSteps;
	/** The maximum number of steps in a loading process. */
	private int barMax;
	/** Progress reported by the current map; polling stops once it is -1. */
	private int transition;

	/** The fonts for the GUI. */
	private BitmapFont[] fonts;
	/** The images (animated and otherwise) for the GUI. */
	private Sprite[] scrolls;

	/** Event handlers for the GUI. */
	private static GameMenuController scene;
	private static EventHandler menu;

	/** The main map starts: the loading time is not a frame's time. */
	private void startMainScreen() {
		// Resets frame timing so the time spent loading is not passed on as one frame's time.
		initTiming();
	}

	/** Invoked every tick. */
	public final void tick( int frameTime ) {
		// if our resources have not yet been loaded
		if( !loaded ) {
			// if at the beginning of the loading process
			if( !loading ) {
				// enter the loading process
				barMax = 10;
				barSteps = 0;
				loading = true;
			}
			// otherwise, if there are still steps to be processed
			else if( barSteps < barMax ) {
				// perform the next pre-loading step
				switch( barSteps ) {
					// initialize the image cache
					case 0:
						// Must run first: the later steps load images through the cache.
						ImageCache.initialize();
						break;
					// load fonts
					case 1:
						try {
							fonts = new BitmapFont[3];
							Font plainFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
							Font boldFont  = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD,  Font.SIZE_SMALL );
							Font largeFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD,  Font.SIZE_MEDIUM );
							Image black  = Resources.getImage( 0X420000 );
							Image red    = Resources.getImage( 0X400000 );
							Image white  = Resources.getImage( 0X3E0000 );
							fonts[0] = new BitmapFont( black, Resources.openStream( 0X430000 ), plainFont,    0X000000, 0XFFFFFFFF );
							fonts[1] = new BitmapFont( red,   Resources.openStream( 0X410000 ), boldFont,     0XFFFFFF, 0X000000 );
							fonts[2] = new BitmapFont( white, Resources.openStream( 0X3F0000 ), largeFont,    0XFFFFFF, 0X000000 );
							// Menu defaults are set here because the menu display created in step
							// 3 uses the fonts and scrolls.
							MenuItem.defaultFont = fonts[2];
							MenuItem.defaultTextFont = fonts[0];
							MenuItem.defaultSmallFont = fonts[1];
							Resources.setFont( fonts[1] );
						} catch( IOException ioe ) {
						}
						break;
					// load the default scrolls
					case 2:
						scrolls = new Sprite[4];
						short[][] scrollBarV = ImageCache.loadSequences( new int[] { 0X4C0027, 0X4C0029, 0X4C0028 }, false );
						short[][] scrollBarH = ImageCache.loadSequences( new int[] { 0X4C002A, 0X4C002C, 0X4C002B }, false );
						scrolls[0] = new Sprite( scrollBarV, true );
						scrolls[1] = new Sprite( scrollBarH, true );
						MenuItem.defaultScrollBarV = scrolls[0];
						MenuItem.defaultScrollBarH = scrolls[1];
						scrolls[2] = new Sprite( ImageCache.loadSequences( new int[] { 0X4C002D, 0X4C002E } ), true );
						scrolls[3] = new Sprite( ImageCache.loadSequences( new int[] { 0X4C002F, 0X4C0030 } ), true );
						MenuItem.defaultSideBarL = scrolls[2];
						MenuItem.defaultSideBarR = scrolls[3];
						break;
					// create the menu display
					case 3:
						scene = new GameMenuController( this, fonts, scrolls );
						break;
					// create the menu event handler
					case 4:
						menu = new EventHandler( this );
						break;
					// link the menu display and event handler and create the main map
					case 5:
						// Needs both the display from step 3 and the handler from step 4.
						scene.setHandler( menu );
						menu.setMenu( scene );
						mainScreen = new AnimatedMap(0x350000, scene);
						break;
					case 6:
						altScreen = new AnimatedMap(0x330002, menu);
						break;
					case 7:
						scene.shareFonts();
						break;
					case 8:
						loadCommands();
						break;
					case 9:
						for( int i = 0; i < ImageCache.getEntryCount(); i++ )
							ImageCache.loadNextEntry();
						break;
				}
				// proceed to the next step
				barSteps++;
			}
			// otherwise all steps are complete (i.e. the game *just* finished loading)
			else {
				// mark the resources as loaded
				loaded = true;
				loading = false;
				// The switch to the main map happens on the next tick, when next differs from
				// current.
				next = mainScreen;
				this.startMainScreen();
			}
		}

		// otherwise, if the applications resources have been loaded
		else {
			// if there is a new animated sub-scene to insert
			if( next != current ) {
				current = next;
			}

			// if event handling and paint engines have been set
			if( current != null ) {
				AnimatedMap anim = current;
				if( anim.nextCursor == -1 ) {
					anim.jump( anim.listener.updateNode( anim.cursor, anim.currentItem, frameTime ) );
					if( anim.currentItem != null ) {
						int evt[] = anim.currentItem.update( frameTime );
						// Saved as a byte so a backward jump can restore the row later.
						anim.savedRows[anim.cursor] = (byte)anim.currentItem.cursor;
						if( evt != null ) {
							// if an automatic jump has been requested
							if( evt[0] == 1 )
								anim.jump(evt[1]);
							// otherwise, if a selection event has occurred
							else if( evt[0] == 0 ) {
								// if an entry in the map has been designated for the selection
								boolean mapped = false;
								short[] pairs;
								if( (pairs = anim.slotData[anim.cursor]) != null ) {
									// Entries are read as key and target pairs, two shorts at a
									// time.
									for( int i = 0; i < pairs.length; ) {
										short key = pairs[i++];
										short jmp = pairs[i++];
										if( key == evt[1] ) {
											anim.jump(jmp);
											mapped = true;
										}
									}
								}
								// if a mapping has not been found to the selection
								if( !mapped ) {
									if( Resources.getKind( evt[1] ) == 2 )
										anim.jump( -3 );
								}
							}
						}
					}
				}
				// otherwise, if we are currently animating between objects
				else {
					GameMidlet.transitioning = true;
					// Runs until no target is pending; a transition with no work swaps in the same
					// tick, while one with work breaks out and resumes on later ticks.
					while( anim.nextCursor != -1 ) {
						if( !anim.running ) {
							byte oldID = anim.cursor == -1 ? -1 : anim.groups[anim.cursor];
							byte newID = anim.groups[anim.nextCursor];
							// remove the old entry
							if( anim.cursor != -1 ) {
								// An entry without a group releases only its own slot; leaving a
								// group whose resources the new one does not share unloads the
								// group and all of its built slots.
								if( oldID == -1 ) {
									if( anim.isSlot( anim.cursor )) {
										anim.releaseSlot( anim.cursor );
									}
								}
								else if( oldID != newID && !anim.listener.sharesResources(oldID, newID) ) {
									anim.listener.unloadGroup(oldID);
									for( int i = anim.groups.length; --i >= 0; ) {
										if( anim.groups[i] == oldID && anim.isSlot( i ) ) {
											anim.releaseSlot( i );
										}
									}
								}
								anim.listener.leaveNode(anim.cursor);
								anim.currentItem = null;
								anim.nextSeq = null;
								anim.childIndex = null;
								Device.stopSounds();
							}

							// find out how many things must change before finished with transition
							anim.groupSteps = 0;
							if( newID != -1 && newID != oldID ) {
								if( !anim.listener.sharesResources(newID, oldID) )
									anim.groupSteps = anim.listener.getGroupSteps( newID );
								// The first pass counts the unbuilt slots of the new group so the
								// second pass can fill an array of exactly that size.
								int count = 0;
								for( int i = 0; i < anim.groups.length; i++ ) {
									if( anim.groups[i] == newID && anim.isSlot( i ) )
										if( anim.slots[i] == null )
											count++;
								}
								anim.slotsToBuild = new short[count];
								count = 0;
								for( int i = 0; i < anim.groups.length; i++ ) {
									if( anim.groups[i] == newID && anim.isSlot( i ) )
										if( anim.slots[i] == null )
											anim.slotsToBuild[count++] = (short)i;
								}
							}
							// otherwise only the target entry itself may need to be built
							else {
								int index = anim.nextCursor;
								if( !anim.isSlot( index ) || anim.slots[index] != null )
									anim.slotsToBuild = new short[0];
								else
									anim.slotsToBuild = new short[] { (short)index };
							}
							anim.nodeSteps = anim.listener.getNodeSteps(anim.nextCursor);
							// find out how many things must change before finished with transition
							anim.totalSteps = anim.groupSteps + anim.nodeSteps + anim.slotsToBuild.length;
							anim.linearPercent = anim.listener.getImagePercent( anim.nextCursor );
							// setup the transition if there is something to do
							if( anim.totalSteps > 0 ) {
								anim.listener.setLoading( anim.nextCursor, newID, true );
								anim.doneSteps = 0;
								anim.running = true;
								anim.linear = false;
								Device.stopSounds();
								break;
							}
						}
						// if still doing transition
						else {
							if( anim.doneSteps < anim.totalSteps ) {
								// do as much as allowed, ensuring we don't take too much time
								long before = System.currentTimeMillis();
								do {

									// perform one pass of a reload call
									if( anim.linear ) {
										ImageCache.loadNextEntry();
									}
									else if( anim.doneSteps < anim.groupSteps ) {
										anim.listener.loadGroupStep(anim.groups[anim.nextCursor],anim.doneSteps);
									}
									else if( anim.doneSteps < anim.groupSteps + anim.nodeSteps ) {
										anim.listener.loadNodeStep(anim.nextCursor,anim.doneSteps - anim.groupSteps);
									}
									else {
										// Steps run in order: group steps, then node steps, then
										// slot builds. With 2 group steps, 1 node step and 3
										// slots, doneSteps 4 builds slotsToBuild[1].
										short slot = anim.slotsToBuild[anim.doneSteps - anim.groupSteps - anim.nodeSteps];
										// builds the menu item of this entry from its table data
										if( anim.listener.isReady( slot ) ) {
											byte[] itable = anim.data;
											int ptr = anim.offsets[slot];
											// number of rows
											byte rows = itable[ptr++];
											Vector indexPairs = new Vector();
											Image[][] imagesOut = new Image[1][];
											Sprite[] spriteOut = new Sprite[1];
											byte hFlags = itable[ptr++];
											byte vFlags = itable[ptr++];
											// create the item that receives the rows
											MenuItem item = new MenuItem();
											anim.listener.onItemPhase(slot,item,0);
											anim.listener.initItem(slot,item,hFlags,rows,vFlags);
											byte style = itable[ptr++];
											anim.listener.setItemStyle(slot,item,style);
											// Big-endian 32-bit key; the top byte needs no mask
											// because the shift drops its sign bits. Bytes 01 02
											// 03 04 give 0x01020304.
											int strKey = itable[ptr++] << 24;
											strKey |= (itable[ptr++] & 0xFF) << 16;
											strKey |= (itable[ptr++] & 0xFF) << 8;
											strKey |= (itable[ptr++] & 0xFF);
											String details = anim.listener.formatText(slot,strKey,-1);
											ptr = AnimatedMap.loadImages( itable, ptr, 1,
													imagesOut, spriteOut );
											// imagesOut and spriteOut are overwritten by every
											// loadImages call, so each result must be read before
											// the next call.
											Image blockImage = imagesOut[0] == null ? null : imagesOut[0][0];
											Sprite blockSprite = spriteOut[0];
											byte labelFlags = itable[ptr++];
											if( details != null && details.length() != 0
												|| blockSprite != null || blockImage != null ) {
												if( blockSprite != null )
													anim.listener.addLabel(slot,item,details,blockSprite,labelFlags);
												else
													anim.listener.addIcon(slot,item,details,blockImage,labelFlags);
											}
											byte softKey = itable[ptr++];
											int pairTarget;
											// A target byte of 0xFF means no jump for this soft
											// key; otherwise the key and target are stored as a
											// pair for the selection lookup in the tick.
											if( (pairTarget = itable[ptr++]&0xFF) != 0XFF ) {
												indexPairs.addElement( new Integer(softKey) );
												indexPairs.addElement( new Integer(pairTarget) );
											}
											anim.listener.setSoftKey(item,softKey,0);
											softKey = itable[ptr++];
											if( (pairTarget = itable[ptr++]&0xFF) != 0XFF ) {
												indexPairs.addElement( new Integer(softKey) );
												indexPairs.addElement( new Integer(pairTarget) );
											}
											anim.listener.setSoftKey(item,softKey,1);
											// insert this number of rows into the table
											for( int i = 0; i < rows; i++ ) {
												byte type = itable[ptr++];
												switch( type ) {
													// button
													case 0:
														strKey = itable[ptr++] << 24;
														strKey |= (itable[ptr++] & 0xFF) << 16;
														strKey |= (itable[ptr++] & 0xFF) << 8;
														strKey |= (itable[ptr++] & 0xFF);
														String title = anim.listener.formatText(slot,strKey,i);
														// read image and sprite data
														ptr = AnimatedMap.loadImages( itable, ptr, 3,
																imagesOut, spriteOut );
														Image[] buttIMG = imagesOut[0];
														Sprite buttSprite = spriteOut[0];
														int buttonOffs = itable[ptr++]&0xFF;
														if( buttonOffs == 0XFF )
															buttonOffs = -1;
														anim.listener.addButton(slot,item,i,type,title,
																							  buttSprite,buttIMG,buttonOffs);
														break;
													// option
													case 1:
														strKey  = itable[ptr++] << 24;
														strKey |= (itable[ptr++] & 0xFF) << 16;
														strKey |= (itable[ptr++] & 0xFF) << 8;
														strKey |= (itable[ptr++] & 0xFF);
														title = anim.listener.formatText(slot,strKey,i);
														ptr = AnimatedMap.loadImages( itable, ptr, 4,
																imagesOut, spriteOut );
														Image[] arrowIMG = imagesOut[0];
														Sprite arrowSPR = spriteOut[0];
														int choiceCount = itable[ptr++];
														String[] choices = new String[choiceCount];
														for( int c = 0; c < choiceCount; c++ ) {
															strKey = itable[ptr++] << 24;
															strKey |= (itable[ptr++] & 0xFF) << 16;
															strKey |= (itable[ptr++] & 0xFF) << 8;
															strKey |= (itable[ptr++] & 0xFF);
															choices[c] = anim.listener.formatText(slot,strKey,i);
														}
														ptr = AnimatedMap.loadImages( itable, ptr, choiceCount,
																imagesOut, spriteOut );
														Image[] optIMG = imagesOut[0];
														Sprite optSprite = spriteOut[0];
														buttonOffs = itable[ptr++]&0xFF;
														if( buttonOffs == 0XFF )
															buttonOffs = -1;
														anim.listener.addOption(slot,item,i,title,
																								arrowSPR,arrowIMG,choices,
																								optSprite,optIMG,buttonOffs);
														break;
													// rating
													case 2:
														strKey  = itable[ptr++] << 24;
														strKey |= (itable[ptr++] & 0xFF) << 16;
														strKey |= (itable[ptr++] & 0xFF) << 8;
														strKey |= (itable[ptr++] & 0xFF);
														title = anim.listener.formatText(slot,strKey,i);
														ptr = AnimatedMap.loadImages( itable, ptr, 4,
																imagesOut, spriteOut );
														arrowIMG = imagesOut[0];
														arrowSPR = spriteOut[0];
														int rate = itable[ptr++] & 0xFF;
														int max  = itable[ptr++] & 0xFF;
														int goal = itable[ptr++] & 0xFF;
														if( goal == 0XFF )
															goal = -1;
														anim.listener.addGauge(slot,item,i,title,
																								arrowSPR,arrowIMG,rate,max,goal);
														break;
													// text
													case 3:
														int justify = itable[ptr++] & 0xFF;
														strKey  = itable[ptr++] << 24;
														strKey |= (itable[ptr++] & 0xFF) << 16;
														strKey |= (itable[ptr++] & 0xFF) << 8;
														strKey |= (itable[ptr++] & 0xFF);
														title = anim.listener.formatText(slot,strKey,i);
														strKey  = itable[ptr++] << 24;
														strKey |= (itable[ptr++] & 0xFF) << 16;
														strKey |= (itable[ptr++] & 0xFF) << 8;
														strKey |= (itable[ptr++] & 0xFF);
														details = anim.listener.formatText(slot,strKey,i);
														ptr = AnimatedMap.loadImages( itable, ptr, 3,
																imagesOut, spriteOut );
														arrowIMG = imagesOut[0];
														arrowSPR = spriteOut[0];
														buttonOffs = itable[ptr++] & 0xFF;
														int height = itable[ptr++] & 0xFF;
														if( height == 0XFF )
															height = -1;
														anim.listener.addText(slot,item,i,justify,title,details,arrowSPR,
																									   arrowIMG,buttonOffs,height);
														break;
													// plain button without target
													case 4:
														strKey  = itable[ptr++] << 24;
														strKey |= (itable[ptr++] & 0xFF) << 16;
														strKey |= (itable[ptr++] & 0xFF) << 8;
														strKey |= (itable[ptr++] & 0xFF);
														title = anim.listener.formatText(slot,strKey,i);
														ptr = AnimatedMap.loadImages( itable, ptr, 1,
																imagesOut, spriteOut );
														arrowIMG = imagesOut[0];
														arrowSPR = spriteOut[0];
														anim.listener.addButton(slot,item,i,1,title,arrowSPR,arrowIMG,-1);
														break;
												}
											}
											anim.listener.onItemPhase(slot,item,1);
											anim.listener.bindItem(slot,item);
											item.selectItem(0);
											anim.slots[slot] = item;
											// Pairs are always added two at a time, so slotData
											// holds an even number of shorts.
											if( indexPairs.size() > 0 ) {
												short[] tmp = new short[indexPairs.size()];
												for( int i = 0; i < indexPairs.size(); i++ )
													tmp[i] = (short)((Integer)indexPairs.elementAt(i)).intValue();
												anim.slotData[slot] = tmp;
											}
										}
									}
								anim.doneSteps++;
								} while( anim.doneSteps < anim.totalSteps && System.currentTimeMillis() - before < 1000 );
								// Leaves the while loop so the rest of the transition waits for
								// the next tick.
								break;
							}
							// After group, node and slot steps, a second linear phase reloads
							// every image cache entry; an empty cache skips it.
							if( !anim.linear ) {
								anim.totalSteps = ImageCache.getEntryCount();
								if( anim.totalSteps > 0 ) {
									// start the reload
									anim.doneSteps = 0;
									anim.linear = true;
									break;
								}
							}
							anim.listener.setLoading( anim.nextCursor, anim.groups[anim.nextCursor], false );
							anim.running = false;
						}
						// swap the active stuff and return to normal operating mode
						int oldCursor = anim.cursor;
						anim.cursor = anim.nextCursor;
						anim.nextCursor = -1;
						// If the new entry is already on the stack, everything above it is
						// dropped. Stack 2,5,7 with cursor 5 leaves stackSize 1.
						for( int i = anim.stackSize; --i >= 0; ) {
							if( anim.stack[i] == anim.cursor ) {
								anim.stackSize = i;
								break;
							}
						}
						// Entry indexes come in three ranges: slots, then sequences, then pairs,
						// each range indexed from its own start.
						if( anim.cursor < anim.slotCount ) {
							anim.currentItem = anim.slots[anim.cursor];
							if( anim.forward )
								anim.currentItem.selectItem(0);
							else
								anim.currentItem.selectItem( anim.savedRows[anim.cursor] & 0XFF );
							anim.listener.onItemPhase(anim.cursor,anim.currentItem,2);
							anim.currentItem.prepare();
							anim.listener.onItemPhase(anim.cursor,anim.currentItem,3);
							anim.recordStack = anim.listener.goesOnStack( anim.cursor );
						}
						else if( anim.cursor < anim.slotCount + anim.sequenceCount ) {
							if( anim.sequenceData[anim.cursor-anim.slotStart] == null )
								anim.loadSequence( anim.cursor );
							anim.nextSeq = anim.sequenceData[anim.cursor-anim.slotStart];
							anim.recordStack = anim.listener.goesOnStack( anim.cursor );
						}
						else {
							if( anim.pairData[anim.cursor-anim.pairStart] == null )
								anim.loadPair( anim.cursor );
							anim.childIndex = anim.pairData[anim.cursor-anim.pairStart];
							// A pair entry only branches to one of its two children and is never
							// recorded on the stack.
							anim.recordStack = false;
						}
						anim.listener.enterNode(oldCursor, anim.cursor, anim.currentItem);
						if( anim.childIndex != null ) {
							if( anim.listener.takeFirstBranch( anim.cursor ) )
								anim.jump(anim.childIndex[0]);
							else
								anim.jump(anim.childIndex[1]);
						}
					}
				}
				// Once progress reads -1 it is no longer polled and normal painting takes over.
				if( transition != -1 )
					transition = current.getProgress( );
			}
		}
	}

	private void loadCommands( ) {
		// Commands are read only once unless reload clears the flag.
		if( commandsLoaded == true ) {
			return;
		}
		byte[] itable = Resources.readBytes( 0X7E0012 );
		int ptr = 0;
		// Table layout: a count byte, then per command a byte, a 4-byte label key, a 4-byte icon
		// key and a kind byte.
		for( int count = itable[ptr++]; count > 0; count-- ) {
			byte command = itable[ptr++];
			int label = itable[ptr++] << 24;
			label |= (itable[ptr++] & 0xFF) << 16;
			label |= (itable[ptr++] & 0xFF) << 8;
			label |= (itable[ptr++] & 0xFF);
			int icon = itable[ptr++] << 24;
			icon |= (itable[ptr++] & 0xFF) << 16;
			icon |= (itable[ptr++] & 0xFF) << 8;
			icon |= (itable[ptr++] & 0xFF);
			byte kind = itable[ptr++];
			Image image = null;
			// An icon key of -1 means no image; otherwise the image cache is tried before the
			// resources.
			if( icon != -1 )
				if( (image = ImageCache.loadImage( icon, 0, 0X10000 )) == null )
					image = Resources.getImage( icon );
			Resources.showOption(command,label,image,kind);
		}
		commandsLoaded = true;
	}

	/** Draws the current application state. */
	public final void paint( Graphics g ) {
		if( loading ) {
			// Loading fills up to 95 percent: step 5 of 10 draws 47.
			drawProgressBar( g, 0, 0, 95*barSteps/barMax, 0 );
		}
		else if( current != null ) {
			if( transition != -1 ) {
				// After loading, map progress adds to the 95 percent already shown; 100 progress
				// draws 100.
				drawProgressBar( g, 0, 0, 95 + transition/20, 0 );
			}
			else {
				AnimatedMap anim = current;
				if( !anim.running ) {
					anim.listener.paintItem(anim.cursor, anim.currentItem, g);
					if( anim.currentItem != null )
						anim.listener.paintSlot(anim.cursor, g, anim.currentItem);
				}
				else {
					byte oldID = anim.cursor == -1 ? -1 : anim.groups[anim.cursor];
					byte newID = anim.groups[anim.nextCursor];
					anim.listener.paint(g,anim.getProgress(),oldID,newID);
				}
			}
		}
	}

	/** Notified of a key event. */
	public final void onKeyEvent( int key, int type ) {
		// ignore keys while loading
		if( loading )
			return;
		// if event handling and paint engines have been set
		else if( current != null ) {
			AnimatedMap anim = current;
			if( !anim.running ) {
				// The item sees the key before the listener does.
				if( anim.currentItem != null )
					anim.currentItem.keyPressed( key, type );

				// notify the handler of the key
				if( anim.listener != null )
					anim.listener.keyEvent(anim.cursor,anim.currentItem,key,type);
			}
		}
	}

	public final void notifyState( int stateID ) {
		// State changes are ignored while loading because no map is active yet.
		if( loading )
			return;
		if( stateID == 1 && current != null ) {
			current.listener.resume( );
		}
		else if( stateID == 5 && current != null ) {
			current.listener.refresh( );
		}
	}

	/** Switches the menu map.  <i>id</i> indicates which map should be activated
	 * in the MIDlet.
	 *
	 * @param id the id of the map to be activated. */
	public final void selectScreen( int id ) {
		// Other ids leave the map unchanged; the switch happens on the next tick.
		switch( id ) {
			case 1: next = mainScreen; break;
			case 2: next = altScreen;  break;
		}
	}

	public final void reload( int mode ) {
		// The maps exist only after loading, so they are stopped only then.
		if( loaded == true ) {
			mainScreen.stop();
			altScreen.stop();
		}
		Device.setMode( mode );
		// Cleared so that loadCommands reads the command table again for the new mode.
		this.commandsLoaded = false;
		loadCommands();
	}

	/**
	 * Draws a progress bar on the screen.  The screen is cleared to white before the
	 * resources are loaded and masked with a white gradient afterwards.
	 *
	 * @param g the graphics object to perform the drawing onto.
	 * @param pos the percent done that the bar should represent (0 to 100 range).
	 * The remaining arguments are not used.
	 */
	public static void drawProgressBar( Graphics g, int direction, int clearScreen, int pos, int height ) {
		// get the width and height of the screen
		int width = Resources.getScreenWidth();
		int screenHeight = Resources.getScreenHeight();

		// calculate relevant sizes and dimensions of the current display
		int boxWidth = width - width / 8;
		// At least 7 pixels tall so the inner bar, 5 pixels shorter, is still visible. A 240 by
		// 320 screen gives a 210 by 16 box at 15,152, and pos 50 fills 103 pixels.
		int boxHeight = Math.max( (screenHeight / 20), 7 );
		int boxXPos = (width - boxWidth) >> 1;
		int boxYPos = (screenHeight - boxHeight) >> 1;
		int perWidth = ( boxWidth - 4 ) * pos / 100;

		// clear the screen to white
		if( !loaded ){
			g.setColor( 0XFFFFFF );
			g.fillRect( 0, 0, width, screenHeight );
		}
		else {
			// draw a white mask over the entire screen
			MenuItem.fillGradient( g, 0,0, width, screenHeight, 0XFFFFFF, 0XFFFFFF, 2 );
		}

		// fill in outlined box
		g.setColor( 0X730F22 );
		g.fillRect( boxXPos, boxYPos, boxWidth, boxHeight );
		g.setColor( 0XFFFFFF );
		g.fillRect( boxXPos+1, boxYPos+1, boxWidth-2, boxHeight-3 );
		boxXPos += 2; boxYPos += 2;
		boxWidth -= 4; boxHeight -= 5;
		g.setColor( 0XFC3754 );
		g.fillRect( boxXPos, boxYPos, perWidth, boxHeight );
	}

}
