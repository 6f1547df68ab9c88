package unnamed;

import java.util.Vector;

public class RouteSprite extends Entity implements CommandHandler
{
	public DataBuffer scriptHandler;
	public String label;
	private DataBuffer routeScript;
	private String routeSteps[];
	private byte routeStepIndex;
	private byte routeState;
	public byte savedDirection;
	private byte nextDirection;
	public short offsetX;
	public short offsetY;
	public boolean routeActive;
	public Vector routeEntries;
	public byte routePauses[];
	private byte pauseTimer;
	private byte routeIndex;
	private boolean pauseDone;
	private Sprite animation;
	private byte lookAction;
	public short yOffset;
	public int flags;
	private byte waitAction;
	private boolean waitDone;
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
	public byte directionBase;
	public boolean routing;
	public boolean blocked;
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
		if (animation != null)
			animation.playAction(animation.getActionCount() - 1);
	}

	public final void setLook(int i)
	{
		if (animation != null)
		{
			lookAction = (byte)i;
			if (i == 5)
				animation.playAction(i);
		} else
		{
			GameCanvas.log("setLookAction wrong: null");
		}
	}

	public void draw(int i, int j)
	{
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
			int i1 = j;
			int j1 = i;
			RouteSprite routesprite = this;
			routesprite.animation.nextFrame();
			if (routesprite.useFixedY)
				routesprite.animation.paintLayered(j1, i1 - routesprite.yOffset, routesprite.fixedY);
			else
				routesprite.animation.paintLayered(j1, i1 - routesprite.yOffset, i1);
			if (routesprite.animation.isActionDone())
				routesprite.animation.playAction(routesprite.lookAction);
		} else
		if (state == 0 && world.pendingActor != this && pursuitAnim != null)
		{
			pursuitAnim.nextFrame();
			pursuitAnim.paintLayered(i, j - yOffset - 5, j);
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
			RouteSprite routesprite = this;
			if (routesprite.routeActive)
			{
				routesprite.pauseTimer--;
				if (routesprite.pauseTimer <= 0)
				{
					// routeEntries holds two elements per route: the step string at index*2 and a
					// byte array of successor route indices at index*2+1.
					byte abyte0[] = (byte[])routesprite.routeEntries.elementAt((routesprite.routeIndex << 1) + 1);
					byte byte0;
					// A random successor is taken only when it differs from the current route; an
					// empty array or drawing the current index falls through to the reverse or
					// sequential branches.
					if (abyte0.length > 0 && (byte0 = abyte0[Db.randomInt(abyte0.length)]) != routesprite.routeIndex)
					{
						routesprite.routeIndex = byte0;
						routesprite.setRoute((String)routesprite.routeEntries.elementAt(routesprite.routeIndex << 1), routesprite.direction);
						// A negative pause marks a route that is walked back after it finishes;
						// the magnitude is the pause length.
						routesprite.pauseTimer = (byte)Math.abs(routesprite.routePauses[routesprite.routeIndex]);
						routesprite.pauseDone = false;
					} else
					if (routesprite.routePauses[routesprite.routeIndex] < 0 && !routesprite.pauseDone)
					{
						// walk the current route back: steps in reverse order with opposite directions
						String s2 = (String)routesprite.routeEntries.elementAt(routesprite.routeIndex << 1);
						StringBuffer stringbuffer = new StringBuffer();
						int i1 = s2.length();
						// Walks the two-character steps from the last to the first, so "U2L1"
						// becomes "R1D2"; the count digit stays with its direction.
						for (int j1 = i1 - 1; j1 >= 0; j1 -= 2)
						{
							char c1;
							switch (c1 = s2.charAt(j1 - 1))
							{
							case 'd':
							case 'D':
								c1 = 'U';
								break;

							case 'u':
							case 'U':
								c1 = 'D';
								break;

							case 'l':
							case 'L':
								c1 = 'R';
								break;

							case 'r':
							case 'R':
								c1 = 'L';
								break;
							}
							stringbuffer.append(c1);
							stringbuffer.append(s2.charAt(j1));
						}

						routesprite.setRoute(stringbuffer.toString(), routesprite.direction);
						routesprite.pauseTimer = (byte)Math.abs(routesprite.routePauses[routesprite.routeIndex]);
						routesprite.pauseDone = true;
					} else
					{
						// Wraps to route 0 after the last one, so the routes cycle.
						routesprite.routeIndex++;
						if (routesprite.routeIndex >= routesprite.routePauses.length)
							routesprite.routeIndex = 0;
						routesprite.setRoute((String)routesprite.routeEntries.elementAt(routesprite.routeIndex << 1), routesprite.direction);
						routesprite.pauseTimer = (byte)Math.abs(routesprite.routePauses[routesprite.routeIndex]);
						routesprite.pauseDone = false;
					}
				}
			}
			break;
		}
		case 1: // '\001'
		{
			RouteSprite routesprite1 = this;
			switch (direction)
			{
			case 0: // '\0'
			{
				routesprite1.setAction(routesprite1.directionBase + 6);
				routesprite1.world.moveActor(routesprite1, 0, -routesprite1.speedY);
				if (routesprite1.canMove || routesprite1.blockedSide == -1)
				{
					break;
				}
				// A turn after a blocked step moves one speed unit sideways; blockedSide 2 means left,
				// otherwise right.
				routesprite1.setAction(routesprite1.blockedSide == 2 ? 5 : 7);
				int i5 = routesprite1.blockedSide == 2 ? -routesprite1.speedX : routesprite1.speedX;
				routesprite1.world.moveActor(routesprite1, i5, 0);
				break;
			}

			case 1: // '\001'
			{
				routesprite1.setAction(routesprite1.directionBase + 4);
				routesprite1.world.moveActor(routesprite1, 0, routesprite1.speedY);
				if (routesprite1.canMove || routesprite1.blockedSide == -1)
				{
					break;
				}
				routesprite1.setAction(routesprite1.blockedSide == 2 ? 5 : 7);
				int j5 = routesprite1.blockedSide == 2 ? -routesprite1.speedX : routesprite1.speedX;
				routesprite1.world.moveActor(routesprite1, j5, 0);
				break;
			}

			case 2: // '\002'
			{
				routesprite1.setAction(routesprite1.directionBase + 5);
				routesprite1.world.moveActor(routesprite1, -routesprite1.speedX, 0);
				if (routesprite1.canMove || routesprite1.blockedSide == -1)
				{
					break;
				}
				routesprite1.setAction(routesprite1.blockedSide == 0 ? 6 : 4);
				int k7 = routesprite1.blockedSide == 0 ? -routesprite1.speedY : routesprite1.speedY;
				routesprite1.world.moveActor(routesprite1, 0, k7);
				break;
			}

			case 3: // '\003'
			{
				routesprite1.setAction(routesprite1.directionBase + 7);
				routesprite1.world.moveActor(routesprite1, routesprite1.speedX, 0);
				if (routesprite1.canMove || routesprite1.blockedSide == -1)
				{
					break;
				}
				routesprite1.setAction(routesprite1.blockedSide == 0 ? 6 : 4);
				int l8 = routesprite1.blockedSide == 0 ? -routesprite1.speedY : routesprite1.speedY;
				routesprite1.world.moveActor(routesprite1, 0, l8);
				break;
			}
			}
			// Chasing may change direction for the next frame, or stop and return to standing.
			routesprite1.updateChase(targetX, targetY);
			return;
		}

		case 10: // '\n'
		{
			if (waitDone)
			{
				if (pendingAction == -1)
				{
					// With no follow-up action, the wait animation is held on its last frame and
					// the sprite stays in state 10.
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
			// When a chase ends while a caller script waits, its buffer is marked ready so that
			// script can continue.
			if (!chasing && world.activeCaller != null)
			{
				if (savedDirection != -1)
				{
					direction = savedDirection;
					setStandAnim(true);
				}
				DataBuffer databuffer = world.activeCaller;
				boolean flag = true;
				databuffer.finished = flag;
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
			// The route is finished: the saved facing is restored and any script waiting on the
			// route is released.
			if (routeStepIndex >= routeSteps.length)
			{
				direction = savedDirection;
				setStandAnim(true);
				if (routeScript != null)
				{
					DataBuffer databuffer = routeScript;
					boolean flag = true;
					databuffer.finished = flag;
					if (kind == 3)
						world.routeMarker = world.currentMarker;
				}
				routing = false;
				routeSteps = null;
				return;
			}
			char dir = routeSteps[routeStepIndex].charAt(0);
			int j;
			// Each step is a direction letter and one digit 0-9; a step with a non-digit count is
			// reported and repeated on every frame.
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
				// A zero count only turns the sprite to face that way without moving.
				if (j == 0)
				{
					if (routeFacePlayer)
						setAction(2);
					routeStepIndex++;
				} else
				{
					// With routeFacePlayer cleared, the sprite walks while showing the opposite
					// walk animation.
					if (routeFacePlayer)
					{
						setAction(6);
						direction = 0;
					} else
					{
						setAction(4);
					}
					// Counts are in 16-pixel tiles: j=3 moves 48 pixels.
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
			nextDirection = direction;
		} else
		if (routeState == 2)
		{
			direction = nextDirection;
			short word0 = x;
			short word1 = y;
			// Each axis moves at most its speed per frame and is clamped so it never overshoots
			// the target.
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
			if (routeActive)
			{
				// While the player is busy with this sprite, or touching it, the step is undone so
				// the sprite waits and looks at the player.
				if (world.pendingActor == this)
				{
					flag = true;
					// XOR 1 flips up/down and left/right, turning the sprite to face the player.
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
					x = word0;
					y = word1;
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
			// The step counts as done only when both coordinates reach the target exactly.
			if (x == targetX && y == targetY)
			{
				routeStepIndex++;
				routeState = 1;
			}
		}
		if (routing)
			world.player.setPosition(x, y + 1);
	}

	public final void setTarget(int i, int j)
	{
		targetX = (short)i;
		targetY = (short)j;
	}

	public final void handleScript(DataBuffer databuffer, String s)
	{
		if (s.equals("addToMap"))
			world.addActor(this);
		else
		if (s.equals("initKSpriteX"))
		{
			String s1 = databuffer.readString();
			String s2 = databuffer.readString();
			sprite = SpriteLoader.loadSprite(s2, s1);
			SpriteLoader.release(s1);
		} else
		if (s.equals("faceToPlayer"))
		{
			direction = 1;
			setAction(0);
		} else
		if (s.equals("backToPlayer"))
		{
			direction = 0;
			setAction(2);
		} else
		if (s.equals("setAction"))
			setAction(databuffer.readInt());
		else
		if (s.equals("getId"))
			databuffer.writeInt(id);
		else
		if (s.equals("setRoute"))
		{
			int i = databuffer.readInt();
			boolean flag = databuffer.readBoolean();
			boolean flag1 = databuffer.readBoolean();
			String s3 = databuffer.readString();
			RouteSprite routesprite = this;
			routesprite.setRoute(s3, i);
			routesprite.routeFacePlayer = flag;
			// When the script does not wait, no buffer is kept; otherwise it is blocked until the
			// route completes.
			if (!flag1)
			{
				routeScript = null;
				return;
			}
			routeScript = databuffer;
			boolean flag5 = false;
			routeScript.finished = flag5;
		} else
		if (s.equals("moveTo"))
			;
		else
		if (s.equals("setSpeed"))
		{
			speedY = (byte)databuffer.readInt();
			speedX = (byte)databuffer.readInt();
		}
	}

	public final void addRoute(String s, int i, byte abyte0[])
	{
		if (routeEntries == null)
		{
			routeEntries = new Vector();
			routePauses = new byte[0];
			pauseTimer = (byte)Math.abs(i);
		}
		routeActive = true;
		routeEntries.addElement(s);
		routeEntries.addElement(abyte0);
		byte abyte1[] = routePauses;
		// routePauses stays one entry per route, grown by copying on every add.
		routePauses = new byte[routeEntries.size() / 2];
		System.arraycopy(abyte1, 0, routePauses, 0, abyte1.length);
		routePauses[routePauses.length - 1] = (byte)i;
	}

	private void setRoute(String s, int i)
	{
		int j;
		// A route string must be letter-digit pairs; an odd length is reported and leaves the
		// current route untouched.
		if ((j = s.length()) % 2 != 0)
		{
			GameCanvas.log((new StringBuffer()).append("setRoute wrong:").append(s).toString());
			return;
		}
		j /= 2;
		routeSteps = new String[j];

		for (int k = 0; k < j; k++)
		{
			int l = k << 1;
			routeSteps[k] = s.substring(l, l + 2);
		}

		routeStepIndex = 0;
		routeState = 1;
		// -1 keeps the current facing as the direction restored at the end.
		if (i == -1)
		{
			savedDirection = direction;
		} else
		{
			savedDirection = (byte)i;
		}
		int j1 = 30;
		RouteSprite routesprite = this;
		routesprite.state = (byte)j1;
	}

	private void updateChase(int i, int j)
	{
		if (chasing)
		{
			// Chasing goes on while either axis is at least a speed step and half the sprite size
			// away; once both are closer the chase ends.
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
		if (state == 1 || flag)
		{
			int j = 0;
			state = (byte)j;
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
		int l = 10;
		RouteSprite routesprite = this;
		routesprite.state = (byte)l;
	}

	public final void setPursuitAnim(Sprite sprite)
	{
		// A set pursuit animation is only replaced by clearing it with null first.
		if (pursuitAnim == null || sprite == null)
			pursuitAnim = sprite;
	}

	public void setAction(int i)
	{
		if (sprite != null)
		{
			// Action indices the body sprite lacks are ignored, so the shadow never plays an
			// action the body cannot.
			if (i >= sprite.getActionCount())
				return;
			sprite.playAction(i);
			if (shadowAnim != null)
				shadowAnim.playAction(i);
		}
	}
}
