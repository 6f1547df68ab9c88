/*
 * Drives a scripted map actor through a state machine in update(): state 0 idles and, when patrol
 * routes were added, picks the next route after a pause; 1 chases a target with sideways steps
 * when blocked; 10 plays one action to its end and then another; 30 walks a route; 40 moves
 * straight toward a target and then releases the world's active caller. setRoute splits a step
 * string into two-character steps and enters state 30, where routeLogic alternates between
 * choosing a step (routeState 1) and moving toward its target (routeState 2). Scripts reach it
 * through handleScript, and draw layers blinking, a shadow and overlay animations over the base
 * sprite.
 */
package unnamed;

import java.util.Vector;

public class RouteSprite extends Entity implements CommandHandler
{
	public DataBuffer scriptHandler;
	public String label;
	/**
	 * Script buffer whose finished flag is set when the current route ends; null when the route
	 * was started without waiting.
	 */
	private DataBuffer routeScript;
	/**
	 * Steps of the current route, each a direction letter followed by one digit count.
	 */
	private String routeSteps[];
	private byte routeStepIndex;
	/**
	 * 1 means the next step must be chosen, 2 means the actor is moving toward the target of the
	 * current step.
	 */
	private byte routeState;
	public byte savedDirection;
	private byte nextDirection;
	public short offsetX;
	public short offsetY;
	public boolean routeActive;
	/**
	 * Holds pairs: the route string at even index 2n and its successor byte array at 2n+1;
	 * routePauses has one entry per pair, and a negative pause makes the route be walked back once
	 * before moving on.
	 */
	public Vector routeEntries;
	public byte routePauses[];
	private byte pauseTimer;
	private byte routeIndex;
	/**
	 * Set once the walk-back of the current route has been done, so a negative pause reverses a
	 * route only once.
	 */
	private boolean pauseDone;
	private Sprite animation;
	private byte lookAction;
	public short yOffset;
	public int flags;
	private byte waitAction;
	private boolean waitDone;
	/**
	 * Action played after the one-shot action of state 10 ends; -1 holds the last frame instead.
	 */
	public byte pendingAction;
	public boolean blinking;
	public byte blinkCount;
	public byte blinkLimit;
	public boolean blinkPersistent;
	public boolean chasing;
	public Sprite idleAnim;
	public Sprite pursuitAnim;
	public short spawnOffset;
	public boolean hidden;
	public Sprite shadowAnim;
	/**
	 * Added to the action index in chase movement and in setStandAnim.
	 */
	public byte directionBase;
	public boolean routing;
	public boolean blocked;
	/**
	 * When false, route steps play the opposite walking action and leave direction unchanged.
	 */
	private boolean routeFacePlayer;

	public RouteSprite(GameWorld gameworld)
	{
		super(gameworld);
		label = "";
		pauseDone = true;
		yOffset = 0;
		pendingAction = -1;
		blinkLimit = 10;
		routeFacePlayer = true;
		kind = 1;
		blocked = false;
	}

	public final void setAnimation(Sprite sprite)
	{
		animation = sprite;
		// Starts the overlay on its last action.
		if (animation != null)
			animation.playAction(animation.getActionCount() - 1);
	}

	public final void setLook(int i)
	{
		if (animation != null)
		{
			lookAction = (byte)i;
			// Only look action 5 plays at once; others wait until the current overlay action ends.
			if (i == 5)
				animation.playAction(i);
		} else
		{
			GameCanvas.log("setLookAction wrong: null");
		}
	}

	public void draw(int i, int j)
	{
		// Each drawn call bumps blinkCount and odd counts skip drawing; with limit 10, once the
		// count reaches 11 a non-persistent blink stops, while a persistent one stops drawing
		// entirely.
		if (blinking)
		{
			if (blinkCount > blinkLimit)
				if (!blinkPersistent)
					blinking = false;
				else
					return;
			blinkCount++;
			if (blinkCount % 2 == 1)
				return;
		}
		super.draw(i, j);
		if (shadowAnim != null)
		{
			shadowAnim.nextFrame();
			shadowAnim.draw(i, j);
		}
		if (sprite != null)
			yOffset = (short)sprite.getHeight();
		if (animation != null)
		{
			animation.nextFrame();
			if (useFixedY)
				animation.draw(i, j - yOffset, fixedY);
			else
				animation.draw(i, j - yOffset, j);
			if (animation.isAtEnd())
				animation.playAction(lookAction);
		} else
		if (state == 0 && world.pendingActor != this && pursuitAnim != null)
		{
			pursuitAnim.nextFrame();
			pursuitAnim.draw(i, j - yOffset - 5, j);
		}
	}

	public void update()
	{
		super.update();
		switch (state)
		{
		case 0: // '\0'
		{
			canMove = false;
			if (routeActive)
			{
				pauseTimer--;
				if (pauseTimer <= 0)
				{
					// Successors live at the odd index of the current route's pair; switching
					// happens only when the chosen successor differs from the current route.
					byte successors[] = (byte[])routeEntries.elementAt((routeIndex << 1) + 1);
					byte next;
					if (successors.length > 0 && (next = successors[Db.randomInt(successors.length)]) != routeIndex)
					{
						routeIndex = next;
						setRoute((String)routeEntries.elementAt(routeIndex << 1), direction);
						pauseTimer = (byte)Math.abs(routePauses[routeIndex]);
						pauseDone = false;
					} else
					if (routePauses[routeIndex] < 0 && !pauseDone)
					{
						// walk the current route back: steps in reverse order with opposite directions
						String route = (String)routeEntries.elementAt(routeIndex << 1);
						StringBuffer reversed = new StringBuffer();
						int length = route.length();
						// Example: "U2L1" becomes "R1D2"; letters other than the four directions
						// pass through unchanged.
						for (int k = length - 1; k >= 0; k -= 2)
						{
							char letter;
							switch (letter = route.charAt(k - 1))
							{
							case 'd':
							case 'D':
								letter = 'U';
								break;

							case 'u':
							case 'U':
								letter = 'D';
								break;

							case 'l':
							case 'L':
								letter = 'R';
								break;

							case 'r':
							case 'R':
								letter = 'L';
								break;
							}
							reversed.append(letter);
							reversed.append(route.charAt(k));
						}

						setRoute(reversed.toString(), direction);
						pauseTimer = (byte)Math.abs(routePauses[routeIndex]);
						pauseDone = true;
					} else
					{
						// Without a new successor or pending walk-back, routes advance in order
						// and wrap to the first.
						routeIndex++;
						if (routeIndex >= routePauses.length)
							routeIndex = 0;
						setRoute((String)routeEntries.elementAt(routeIndex << 1), direction);
						pauseTimer = (byte)Math.abs(routePauses[routeIndex]);
						pauseDone = false;
					}
				}
			}
			break;
		}
		case 1: // '\001'
		{
			switch (direction)
			{
			case 0: // '\0'
			{
				setAction(directionBase + 6);
				world.moveActor(this, 0, -speedY);
				// A blocked step (canMove false with a blocked side) is followed by a sidestep.
				if (canMove || blockedSide == -1)
				{
					break;
				}
				// A turn after a blocked step moves one speed unit sideways; blockedSide 2 means left,
				// otherwise right.
				setAction(blockedSide == 2 ? 5 : 7);
				int stepX = blockedSide == 2 ? -speedX : speedX;
				world.moveActor(this, stepX, 0);
				break;
			}

			case 1: // '\001'
			{
				setAction(directionBase + 4);
				world.moveActor(this, 0, speedY);
				if (canMove || blockedSide == -1)
				{
					break;
				}
				setAction(blockedSide == 2 ? 5 : 7);
				int stepX = blockedSide == 2 ? -speedX : speedX;
				world.moveActor(this, stepX, 0);
				break;
			}

			case 2: // '\002'
			{
				setAction(directionBase + 5);
				world.moveActor(this, -speedX, 0);
				if (canMove || blockedSide == -1)
				{
					break;
				}
				// For horizontal moves, blockedSide 0 sidesteps toward negative y, otherwise
				// toward positive y.
				setAction(blockedSide == 0 ? 6 : 4);
				int stepY = blockedSide == 0 ? -speedY : speedY;
				world.moveActor(this, 0, stepY);
				break;
			}

			case 3: // '\003'
			{
				setAction(directionBase + 7);
				world.moveActor(this, speedX, 0);
				if (canMove || blockedSide == -1)
				{
					break;
				}
				setAction(blockedSide == 0 ? 6 : 4);
				int stepY = blockedSide == 0 ? -speedY : speedY;
				world.moveActor(this, 0, stepY);
				break;
			}
			}
			// Re-aims direction toward the target after each step and stops the chase once it is
			// close enough.
			updateChase(targetX, targetY);
			return;
		}

		case 10: // '\n'
		{
			if (waitDone)
			{
				// Once the one-shot action has reached its end, either the last frame is held or
				// pendingAction plays and the actor returns to idle.
				if (pendingAction == -1)
				{
					sprite.setFrame(sprite.getFrameCount() - 1);
					if (shadowAnim != null)
					{
						shadowAnim.setFrame(shadowAnim.getFrameCount() - 1);
						return;
					}
					break;
				}
				setAction(pendingAction);
				state = 0;
				pendingAction = -1;
				return;
			}
			setAction(waitAction);
			if (sprite.isAtEnd())
				waitDone = true;
			break;
		}

		case 30: // '\036'
		{
			canMove = true;
			routeLogic();
			return;
		}

		case 40: // '('
		{
			canMove = true;
			// Changes x and y directly rather than through world.moveActor.
			switch (direction)
			{
			case 0: // '\0'
				setAction(6);
				y -= speedY;
				break;

			case 1: // '\001'
				setAction(4);
				y += speedY;
				break;

			case 2: // '\002'
				setAction(5);
				x -= speedX;
				break;

			case 3: // '\003'
				setAction(7);
				x += speedX;
				break;

			default:
				break;
			}
			updateChase(targetX, targetY);
			// When the chase ends, the saved facing is restored and the waiting caller is marked
			// finished and released.
			if (!chasing && world.activeCaller != null)
			{
				if (savedDirection != -1)
				{
					direction = savedDirection;
					setStandAnim(true);
				}
				world.activeCaller.finished = true;
				world.activeCaller = null;
				return;
			}
			break;
		}
		}
	}

	private void routeLogic()
	{
		if (routeState == 1)
		{
			// Route complete: face savedDirection, release the waiting script and, for kind 3,
			// copy the current marker into the route marker.
			if (routeStepIndex >= routeSteps.length)
			{
				direction = savedDirection;
				setStandAnim(true);
				if (routeScript != null)
				{
					routeScript.finished = true;
					if (kind == 3)
						world.routeMarker = world.currentMarker;
				}
				routing = false;
				routeSteps = null;
				return;
			}
			char dir = routeSteps[routeStepIndex].charAt(0);
			int j;
			// Subtracting 48 turns the digit character into its value; anything outside 0 to 9
			// stops the step being processed.
			if ((j = routeSteps[routeStepIndex].charAt(1) - 48) < 0 || j > 9)
			{
				GameCanvas.log((new StringBuffer()).append("routeLogic step wrong:").append(routeSteps[routeStepIndex]).toString());
				return;
			}
			// consecutive steps in the same direction are merged into one move
			for (int k = routeStepIndex + 1; k < routeSteps.length && routeSteps[k].charAt(0) == dir; k++)
			{
				j += routeSteps[k].charAt(1) - 48;
				routeStepIndex++;
			}

			switch (dir)
			{
			case 'u':
			case 'U':
				// A zero count only turns the actor; the step is consumed without a target.
				if (j == 0)
				{
					if (routeFacePlayer)
						setAction(2);
					routeStepIndex++;
				} else
				{
					if (routeFacePlayer)
					{
						setAction(6);
						direction = 0;
					} else
					{
						setAction(4);
					}
					// Each counted unit moves the target by 16.
					setTarget(x, y - (j << 4));
					routeState = 2;
				}
				break;

			case 'l':
			case 'L':
				if (j == 0)
				{
					if (routeFacePlayer)
						setAction(1);
					routeStepIndex++;
				} else
				{
					if (routeFacePlayer)
					{
						setAction(5);
						direction = 2;
					} else
					{
						setAction(7);
					}
					setTarget(x - (j << 4), y);
					routeState = 2;
				}
				break;

			case 'r':
			case 'R':
				if (j == 0)
				{
					if (routeFacePlayer)
						setAction(3);
					routeStepIndex++;
				} else
				{
					if (routeFacePlayer)
					{
						setAction(7);
						direction = 3;
					} else
					{
						setAction(5);
					}
					setTarget(x + (j << 4), y);
					routeState = 2;
				}
				break;

			case 'd':
			case 'D':
				if (j == 0)
				{
					if (routeFacePlayer)
						setAction(0);
					routeStepIndex++;
				} else
				{
					if (routeFacePlayer)
					{
						setAction(4);
						direction = 1;
					} else
					{
						setAction(6);
					}
					setTarget(x, y + (j << 4));
					routeState = 2;
				}
				break;

			default:
				GameCanvas.log((new StringBuffer()).append("routeLogic dir wrong:").append(routeSteps[routeStepIndex]).toString());
				break;
			}
			// Kept so routeState 2 restores the facing chosen for this step.
			nextDirection = direction;
		} else
		if (routeState == 2)
		{
			direction = nextDirection;
			// Each axis moves by at most its speed and is clamped to the target, so both axes can
			// change in one update.
			short oldX = x;
			short oldY = y;
			if (x < targetX)
				x = (short)Math.min(x + speedX, targetX);
			else
			if (x > targetX)
				x = (short)Math.max(x - speedX, targetX);
			if (y < targetY)
				y = (short)Math.min(targetY, y + speedY);
			else
			if (y > targetY)
				y = (short)Math.max(targetY, y - speedY);
			boolean flag = false;
			// On patrol the move is undone when this is the world's pending actor (then it faces
			// opposite the player via xor 1) or it overlaps an unblocked player; otherwise the
			// walking action plays and the facing is saved.
			if (routeActive)
			{
				if (world.pendingActor == this)
				{
					flag = true;
					direction = (byte)(world.player.direction ^ 1);
				}
				if (!world.player.blocked && world.overlaps(this, world.player))
				{
					flag = true;
				} else
				{
					savedDirection = direction;
					if (direction == 1)
						setAction(4);
					else
					if (direction == 0)
						setAction(6);
					else
					if (direction == 2)
						setAction(5);
					else
					if (direction == 3)
						setAction(7);
				}
				if (flag)
				{
					x = oldX;
					y = oldY;
					if (direction == 1)
						setAction(0);
					else
					if (direction == 0)
						setAction(2);
					else
					if (direction == 2)
						setAction(1);
					else
					if (direction == 3)
						setAction(3);
				}
			}
			// Reaching the target on both axes advances to the next step.
			if (x == targetX && y == targetY)
			{
				routeStepIndex++;
				routeState = 1;
			}
		}
		// While routing, the player is placed one below this actor each update.
		if (routing)
			world.player.setPosition(x, y + 1);
	}

	public final void setTarget(int i, int j)
	{
		targetX = (short)i;
		targetY = (short)j;
	}

	/**
	 * Arguments are read from data in the order each command expects: setRoute takes end
	 * direction, facePlayer flag, wait flag, then steps; setSpeed takes the y speed before the x
	 * speed.
	 */
	public final void handleScript(DataBuffer data, String command)
	{
		if (command.equals("addToMap"))
			world.addActor(this);
		else
		if (command.equals("initKSpriteX"))
		{
			String image = data.readString();
			String file = data.readString();
			sprite = SpriteLoader.loadSprite(file, image);
			SpriteLoader.release(image);
		} else
		if (command.equals("faceToPlayer"))
		{
			direction = 1;
			setAction(0);
		} else
		if (command.equals("backToPlayer"))
		{
			direction = 0;
			setAction(2);
		} else
		if (command.equals("setAction"))
			setAction(data.readInt());
		else
		if (command.equals("getId"))
			data.writeInt(id);
		else
		if (command.equals("setRoute"))
		{
			int endDirection = data.readInt();
			boolean facePlayer = data.readBoolean();
			boolean wait = data.readBoolean();
			String steps = data.readString();
			setRoute(steps, endDirection);
			routeFacePlayer = facePlayer;
			if (!wait)
			{
				routeScript = null;
				return;
			}
			// With wait set, the buffer stays unfinished until routeLogic reaches the end of the
			// route.
			routeScript = data;
			routeScript.finished = false;
		} else
		if (command.equals("moveTo"))
			;
		else
		if (command.equals("setSpeed"))
		{
			speedY = (byte)data.readInt();
			speedX = (byte)data.readInt();
		}
	}

	public final void addRoute(String steps, int pause, byte successors[])
	{
		// The first call creates the tables and starts the pause timer from its own pause.
		if (routeEntries == null)
		{
			routeEntries = new Vector();
			routePauses = new byte[0];
			pauseTimer = (byte)Math.abs(pause);
		}
		routeActive = true;
		routeEntries.addElement(steps);
		routeEntries.addElement(successors);
		byte oldPauses[] = routePauses;
		// The pause array grows by copying, one slot per route pair; after three calls entries has
		// 6 elements and routePauses 3.
		routePauses = new byte[routeEntries.size() / 2];
		System.arraycopy(oldPauses, 0, routePauses, 0, oldPauses.length);
		routePauses[routePauses.length - 1] = (byte)pause;
	}

	private void setRoute(String steps, int endDirection)
	{
		int count;
		// Odd-length strings are logged and ignored, leaving state unchanged; "U2L1" becomes
		// ["U2", "L1"].
		if ((count = steps.length()) % 2 != 0)
		{
			GameCanvas.log((new StringBuffer()).append("setRoute wrong:").append(steps).toString());
			return;
		}
		count /= 2;
		routeSteps = new String[count];

		for (int k = 0; k < count; k++)
		{
			int l = k << 1;
			routeSteps[k] = steps.substring(l, l + 2);
		}

		routeStepIndex = 0;
		routeState = 1;
		// -1 keeps the current direction as the facing restored when the route ends.
		if (endDirection == -1)
		{
			savedDirection = direction;
		} else
		{
			savedDirection = (byte)endDirection;
		}
		state = 30;
	}

	private void updateChase(int i, int j)
	{
		if (chasing)
		{
			// Keeps chasing while either axis is at least one speed unit and half the size away,
			// turning along x first; with width 16 and speedX 2, x - i = -10 gives direction 3.
			if (Math.abs(x - i) >= speedX && Math.abs(x - i) >= width / 2
					|| Math.abs(y - j) >= speedY && Math.abs(y - j) >= height / 2)
			{
				if (x - i <= -(width / 2) && Math.abs(x - i) >= speedX)
					direction = 3;
				else
				if (x - i >= width / 2 && Math.abs(x - i) >= speedX)
					direction = 2;
				else
				if (y - j <= -(height / 2) && Math.abs(y - j) >= speedY)
					direction = 1;
				else
				if (y - j >= height / 2 && Math.abs(y - j) >= speedY)
					direction = 0;
			} else
			{
				chasing = false;
				setStandAnim(true);
			}
			if (!canMove)
				setStandAnim(true);
		}
	}

	public void setStandAnim(boolean flag)
	{
		// Acts only in state 1 unless forced; directions 1, 0, 2, 3 map to standing actions 0, 2,
		// 1, 3 plus directionBase.
		if (state == 1 || flag)
		{
			state = 0;
			if (direction == 1)
				setAction(0 + directionBase);
			else
			if (direction == 0)
				setAction(2 + directionBase);
			else
			if (direction == 2)
				setAction(1 + directionBase);
			else
			if (direction == 3)
				setAction(3 + directionBase);
		}
	}

	public final void setSpeed(int i, int j)
	{
		speedX = (byte)i;
		speedY = (byte)j;
	}

	public final void setCartoon(int i, int j)
	{
		waitAction = (byte)i;
		waitDone = false;
		pendingAction = (byte)j;
		setAction(waitAction);
		// State 10 plays waitAction until its end, then switches to pendingAction.
		state = 10;
	}

	public final void setPursuitAnim(Sprite sprite)
	{
		// An existing pursuit overlay is replaced only by null.
		if (pursuitAnim == null || sprite == null)
			pursuitAnim = sprite;
	}

	public void setAction(int i)
	{
		if (sprite != null)
		{
			// Out-of-range action indices are ignored; the shadow mirrors the base sprite's
			// action.
			if (i >= sprite.getActionCount())
				return;
			sprite.playAction(i);
			if (shadowAnim != null)
				shadowAnim.playAction(i);
		}
	}
}
