/*
 * Runs one turn-based battle between the map party and a list of enemies. show() swaps each map
 * unit into its battle look, places both sides and builds a speed-ordered turn list. Each update()
 * call then checks for victory, defeat or escape, or else plays one actor's whole turn. hide()
 * puts the map units back and must come last, because it nulls party and enemies, which most other
 * methods read. Animations run in blocking loops that call paint and flush about every 33 ms,
 * while floatingTexts, spriteList, statusText, hitCount and needsRedraw carry shared drawing state
 * between those loops and paintContent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

public final class BattleScreen extends Screen
{
	/**
	 * Three 54-pixel hero slots take 162 pixels of the bottom panel, and the rest of the width is
	 * split into four equal gaps. A 240-wide screen gives (240 - 162) / 4 = 19, so paintContent
	 * places the slots at x = 19, 92 and 165.
	 */
	private static int slotGap = (GameScreen.screenWidth - 162) / 4;
	private static int heroX = (GameScreen.screenWidth * 7) / 10;
	private static int baseY = 138;
	/**
	 * Half the height between baseY and the 82-pixel bottom panel. A 320-high screen gives (320 -
	 * 138 - 82) / 2 = 50.
	 */
	private static int heroRowSpacing = (GameScreen.screenHeight - BattleScreen.baseY - 82) / 2;
	/**
	 * Indexed by party slot and filled in the static block, so show() can place at most three
	 * heroes.
	 */
	private static int[][] heroPositions;
	private static int enemyX;
	private static int topY;
	private static int enemyRowSpacing;
	private static int[][] enemyPositions;
	private static int[] shopItemIds;
	private static int[] panelColors;
	private static String[] menuLabels;
	/**
	 * The lead map unit's x and y, captured in show(). hide() puts every restored unit at this one
	 * point.
	 */
	private int[] origin;
	private EnemyUnit[] enemies;
	private Image[] heroPortraits;
	private Character[] party;
	private int backgroundId;
	private int musicId;
	/**
	 * The lead map unit's facing before the battle. hide() applies it to every unit.
	 */
	private int originSide;
	/**
	 * The music that was playing when show() ran. hide() starts it again.
	 */
	private int savedMusic;
	private Image background;
	private boolean paused;
	private Animation2 hitEffect;
	private Animation2 dieEffect;
	private Animation2 returnEffect;
	private Animation2 counterEffect;
	/**
	 * Damage and status popups. updateEffects moves them and drops each one once it has come to
	 * rest, and waitForEffects blocks until this list and spriteList are both empty.
	 */
	private Vector floatingTexts;
	/**
	 * Hit-effect Actors. removeFinishedSprites ticks them and removes each one once it is idle.
	 */
	private Vector spriteList;
	private String statusText;
	private WheelMenu commandMenu;
	/**
	 * The bottom HP/energy panel is repainted only while this is set, and paintContent clears it.
	 * Any code that changes a hero's HP or energy sets it so the numbers refresh.
	 */
	private boolean needsRedraw;
	private int pointerFrame;
	private Entity drawList;
	
	/**
	 * Set to 1 on victory, 2 in onPartyDefeated and 3 on a successful escape. It starts at 1.
	 */
	public int phase;
	/**
	 * Counts damaging frames in the current action. paintContent shows the count once it passes 1,
	 * and update() and each counter attack reset it.
	 */
	private int hitCount;
	/**
	 * Per-map-unit snapshot of name, animation, frame and flip, taken in show() and replayed in
	 * hide().
	 */
	private String[] savedNames;
	private int[] savedAnimIds;
	private int[] savedFrames;
	private boolean[] savedFlipped;
	private Image activeIcon;
	private Image pointerImage;
	/**
	 * All combatants sorted by falling speed. activeIndex starts at -1 so the first nextAliveIndex
	 * call begins at 0.
	 */
	private Character[] turnOrder;
	private int activeIndex;
	private boolean allowEscape;
	private boolean showHint;
	/**
	 * Set by the escape command during a hero turn. The success roll waits for the next update().
	 */
	private boolean escapePending;
	
	/**
	 * Every field is reset to a default first, and then the arguments replace the battle-specific
	 * ones.
	 */
	public BattleScreen(EnemyUnit[] enemyList, int backgroundId, int musicId, boolean allowEscape, boolean showHint)
	{
		super(3);
		origin = new int[2];
		savedNames = null;
		savedAnimIds = null;
		savedFrames = null;
		savedFlipped = null;
		originSide = 2;
		enemies = null;
		party = null;
		heroPortraits = null;
		activeIcon = null;
		pointerImage = null;
		turnOrder = null;
		activeIndex = -1;
		this.backgroundId = 0;
		this.musicId = 0;
		savedMusic = 0;
		this.allowEscape = true;
		this.showHint = false;
		background = null;
		paused = false;
		hitEffect = null;
		dieEffect = null;
		returnEffect = null;
		counterEffect = null;
		escapePending = false;
		phase = 1;
		hitCount = 0;
		floatingTexts = new Vector();
		spriteList = new Vector();
		statusText = null;
		commandMenu = null;
		needsRedraw = true;
		pointerFrame = 0;
		drawList = null;
		enemies = enemyList;
		this.backgroundId = backgroundId;
		this.musicId = musicId;
		this.allowEscape = allowEscape;
		this.showHint = showHint;
	}
	
	/**
	 * Walks forward from the entry after start, wrapping around, and returns the first unit that
	 * is alive or any unit when includeDead is set. With five units and start 4, the search begins
	 * at 0. If nothing qualifies, the loop wraps back to start + 1 and returns that index. A null
	 * array gives -1.
	 */
	private static int nextAliveIndex(Character[] units, int start, boolean includeDead)
	{
		if (units == null)
			return -1;
		int index = (start + 1) % units.length;
		for (int i = 0; i < units.length; ++i)
		{
			Character actor = units[index];
			if (includeDead || !actor.isDead())
				return index;
			index = (index + 1) % units.length;
		}
		return index;
	}
	
	/**
	 * Turns a negative result code from skills, items or status ticks into a text popup. Codes -1
	 * to -4 get a "+" prefix. Any code outside -1 to -14 yields null, because createTextPopup
	 * returns null for null text.
	 */
	private static FloatingText createStatusPopup(int code, int x, int y, int unused)
	{
		String text;
		switch (code)
		{
			case -1:
				text = TextResources.getText(93);
				text = "+" + text;
				break;
			case -2:
				text = TextResources.getText(96);
				text = "+" + text;
				break;
			case -3:
				text = TextResources.getText(97);
				text = "+" + text;
				break;
			case -4:
				text = TextResources.getText(100);
				text = "+" + text;
				break;
			case -5:
				text = TextResources.getText(4);
				break;
			case -6:
				text = TextResources.getText(5);
				break;
			case -7:
				text = TextResources.getText(3);
				break;
			case -8:
				text = TextResources.getText(1);
				break;
			case -9:
				text = TextResources.getText(2);
				break;
			case -10:
				text = TextResources.getText(101);
				break;
			case -11:
				text = TextResources.getText(102);
				break;
			case -12:
				text = TextResources.getText(103);
				break;
			case -13:
				text = TextResources.getText(104);
				break;
			case -14:
				// This code uses a fixed literal instead of a TextResources lookup.
				text = "免疫";
				break;
			default:
				text = null;
				break;
		}
		return createTextPopup(text, x, y);
	}
	
	/**
	 * Starts the popup 8 pixels per frame upward, with gravity 1, so updateEffects bounces it.
	 * Side 1 drifts it right one pixel per frame, and any other value drifts it left.
	 */
	private static FloatingText createIconPopup(int value, Image icon, int x, int y, int side)
	{
		FloatingText text = new FloatingText(value, icon);
		text.x = x;
		text.y = y;
		text.restY = y;
		text.stepY = -8;
		text.accel = 1;
		if (side == 1)
		{
			text.stepX = 1;
		}
		else
		{
			text.stepX = -1;
		}
		return text;
	}
	
	/**
	 * Same bounce setup as createIconPopup but with no sideways drift. Null text gives a null
	 * popup.
	 */
	private static FloatingText createTextPopup(String text, int x, int y)
	{
		FloatingText floatingText;
		if (text == null)
		{
			floatingText = null;
		}
		else
		{
			floatingText = new FloatingText(text, 16711680);
			floatingText.x = x;
			floatingText.y = y;
			floatingText.restY = y;
			floatingText.stepY = -8;
			floatingText.accel = 1;
		}
		return floatingText;
	}
	
	/**
	 * Row layout is {key, id, id, ...}. Returns the Items of the first row whose key is rowKey,
	 * skipping ids that GameData cannot resolve. Returns null when the table is null or no row
	 * matches, and an empty Vector when every id is missing.
	 */
	private static Vector buildLootList(int rowKey, short[][] table)
	{
		if (table != null)
		{
			for (int n = 0; n < table.length; ++n)
			{
				short[] entry = table[n];
				if (entry != null && entry.length != 0 && entry[0] == rowKey)
				{
					Vector result = new Vector();
					for (int i = 1; i < entry.length; ++i)
					{
						Item item = GameData.getItem(entry[i]);
						if (item != null)
						{
							result.addElement(item);
						}
					}
					return result;
				}
			}
			return null;
		}
		return null;
	}
	
	/**
	 * Picks uniformly among the living units. Returns null when the array is null, empty or has no
	 * one alive.
	 */
	private static Character pickRandomAlive(Character[] units)
	{
		Vector alive = collectAlive(units);
		return (alive == null || alive.size() == 0) ? null : ((Character)alive.elementAt(GraphicsUtil.randomBelow(alive.size())));
	}
	
	/**
	 * Blocks until the animation ends. Each frame repaints the whole battle and then draws the
	 * animation on top at (x, y). Loop limit 0 appears to make it play once, since otherwise this
	 * loop would never see isFinished.
	 */
	private void playAnimation(Animation anim, int unused, int x, int y)
	{
		if (anim != null)
		{
			anim.setLoopLimit(0);
			for (;;)
			{
				if (anim.isFinished())
					return;
				long startTime = System.currentTimeMillis();
				anim.advance();
				paint(GameScreen.graphics);
				anim.draw(GameScreen.graphics, x, y);
				GameScreen.instance.flushGraphics();
				int elapsed = (int)(System.currentTimeMillis() - startTime);
				// Keeps frames about 33 ms apart, with at least 5 ms of sleep. A frame that took
				// 20 ms sleeps 13 ms, and one that took 40 ms sleeps 5 ms.
				GraphicsUtil.sleep(Math.max(5L, 33 - elapsed));
			}
		}
	}
	
	/**
	 * A plain enemy attack. It is also reused with isCounter set for a confused enemy's strike,
	 * and in that case the enemy stays in place and no counter or follow-up strike can happen.
	 */
	private void enemyAttack(EnemyUnit enemy, Character target, boolean isCounter)
	{
		if (enemy != null)
		{
			int savedX = enemy.x;
			int savedY = enemy.y;
			if (!isCounter)
			{
				// The enemy steps 50 pixels left of its target and one frame is shown before the
				// strike. Its old position is put back at the end.
				enemy.x = target.x - 50;
				enemy.y = target.y;
				paint(GameScreen.graphics);
				GameScreen.instance.flushGraphics();
			}
			boolean hit = enemy.rollHit(target);
			enemy.restart(1, 0, true);
			playStrikeSequence(enemy, target, false, hit);
			// rollCounter is read once here. That same result both allows the counter and
			// blocks the follow-up hits below.
			boolean countered = target.rollCounter();
			if (!isCounter && countered && !target.isDead())
			{
				hitCount = 0;
				statusText = target.displayName + TextResources.getText(166);
				Animation counterAnim = counterEffect.getSequence(0, false);
				playAnimation(counterAnim, 0, target.x, target.y - target.offsetY / 2);
				target.restart(1, 0, true);
				playStrikeSequence(target, enemy, false, true);
				waitForEffects();
				target.playAnim(0);
				renderFrame();
				statusText = enemy.displayName;
			}
			// Follow-ups need the previous strike to land and no counter. The first extra strike
			// checks hit and the second checks hit2, so there are at most three strikes in all.
			if (enemy.rollCombo() && !isCounter && !target.isDead() && !countered && hit)
			{
				statusText = enemy.displayName + TextResources.getText(167);
				boolean hit2 = enemy.rollHit(target);
				enemy.restart(1, 0, true);
				playStrikeSequence(enemy, target, false, hit2);
				if (enemy.rollCombo() && !target.isDead() && hit2)
				{
					statusText = enemy.displayName + TextResources.getText(167);
					hit2 = enemy.rollHit(target);
					enemy.restart(1, 0, true);
					playStrikeSequence(enemy, target, false, hit2);
				}
				statusText = enemy.displayName;
			}
			if (!isCounter)
			{
				enemy.x = savedX;
				enemy.y = savedY;
			}
			if (!enemy.isDead())
			{
				enemy.playAnim(0);
			}
		}
	}
	
	/**
	 * Applies a skill to every target. Damage lands on each distinct hit frame of the skill's
	 * animation, or once afterward if no hit frame is reached. A missing animation set leaves anim
	 * null, so the loop ends at once and only the fallback path runs.
	 */
	private void performSkill(Character caster, Skill skill, Character[] targets)
	{
		if (caster != null && skill != null && targets != null)
		{
			Animation2 set = Animation2.load("r" + skill.template.animationId);
			Animation anim = null;
			if (set != null)
			{
				// The animation is mirrored when the caster faces direction 0.
				anim = set.getSequence(0, caster.getFacing() == 0);
				anim.setLoopLimit(0);
			}
			boolean landed = false;
			int lastFrame = -1;
			for (;;)
			{
				if (anim == null || anim.isFinished())
					break;
				long startTime = System.currentTimeMillis();
				updateEffects();
				anim.advance();
				// lastFrame makes each frame in the hit set count once, even if the loop sees it
				// on several ticks. One damaging frame hits every target.
				if (anim.isInFrameSet() && lastFrame != anim.getFrame())
				{
					++hitCount;
					needsRedraw = true;
					for (int i = 0; i < targets.length; ++i)
					{
						Character target = targets[i];
						// Kind 3 units, which update() treats as EnemyUnit, react with animation
						// 2, and the rest use 4. Each then queues a return to animation 0.
						if (target.kind == 3)
						{
							target.restart(2, 0, true);
							target.enqueue(0, -1);
						}
						else
						{
							target.restart(4, 0, true);
							target.enqueue(0, -1);
						}
						lastFrame = anim.getFrame();
						Actor hitAnim = new Actor(hitEffect);
						hitAnim.play(0, 0, 0, target.getFacing() == 0);
						hitAnim.x = target.x;
						hitAnim.y = target.y;
						spriteList.addElement(hitAnim);
						// A non-negative result is an amount shown with big digits. A negative one
						// is a status code turned into text by createStatusPopup. Only effectKind
						// 0 changes HP here, through heal(-damage).
						int damage = skill.apply(caster, target);
						FloatingText popup;
						if (damage >= 0)
						{
							if (skill.template.effectKind == 0)
							{
								target.heal(-damage);
							}
							landed = true;
							popup = createIconPopup(damage, GameData.imageBigDigits, target.x, target.y, target.getFacing());
						}
						else
						{
							popup = createStatusPopup(damage, target.x, target.y, caster.getFacing());
						}
						floatingTexts.addElement(popup);
					}
				}
				Graphics g = GameScreen.graphics;
				paint(g);
				for (int i = 0; i < targets.length; ++i)
				{
					anim.draw(g, targets[i].x, targets[i].y);
				}
				GameScreen.instance.flushGraphics();
				int elapsed = (int)(System.currentTimeMillis() - startTime);
				GraphicsUtil.sleep(Math.max(5L, 33 - elapsed));
			}
			// no hit frame was reached, so apply the skill once without the animation
			if (lastFrame == -1)
			{
				for (int i = 0; i < targets.length; ++i)
				{
					Character target = targets[i];
					int damage = skill.apply(caster, target);
					FloatingText popup;
					if (damage >= 0)
					{
						landed = true;
						if (skill.template.effectKind == 0)
						{
							// This path scales the amount by the template hitCount.
							target.heal(-damage * skill.template.hitCount);
						}
						popup = createIconPopup(damage, GameData.imageBigDigits, target.x, target.y, caster.getFacing());
					}
					else
					{
						popup = createStatusPopup(damage, target.x, target.y, caster.getFacing());
					}
					floatingTexts.addElement(popup);
				}
			}
			// Dead targets get a death animation: kind 2 plays animation 6 and is waited on,
			// others play animation 3 if they have one, and otherwise they are hidden while the
			// shared die effect plays.
			for (int i = 0; i < targets.length; ++i)
			{
				Character target = targets[i];
				if (target.isDead())
				{
					if (target.kind == 2)
					{
						target.enqueue(6, 0);
						waitForUnit(target);
					}
					else if (target.hasAnim(3))
					{
						target.enqueue(3, 0);
					}
					else
					{
						target.playAnim(-1);
						playAnimation(dieEffect.getSequence(0, false), 0, target.x, target.y);
					}
				}
				else
				{
					targets[i].enqueue(0, -1);
				}
				if (landed)
				{
					// A landed skill clears bit 4 of statusType and uses up buff 5 (skill shield),
					// where a physical hit uses up buff 4.
					target.statusType &= -5;
					target.setBuff(5, 0);
				}
			}
		}
	}
	
	/**
	 * A hero's physical attack, or a confused unit's strike when isCounter is set. The attacker
	 * runs in with animation 7, stands 50 pixels right of the target, strikes, may take reflected
	 * damage or a counter, may add up to two follow-ups, then runs back with animation 8.
	 */
	private void unitStrike(Character attacker, Character target, boolean isCounter)
	{
		if (attacker != null)
		{
			int savedX = attacker.x;
			int savedY = attacker.y;
			if (!isCounter)
			{
				// The move-in animation plays in place. The attacker jumps next to the target only
				// after it finishes.
				attacker.restart(7, 0, true);
				waitForUnit(attacker);
				attacker.x = target.x + 50;
				attacker.y = target.y;
			}
			// A successful rollCrit forces a hit and doubles the damage.
			boolean doubleHit = attacker.rollCrit();
			boolean hit = attacker.rollHit(target) || doubleHit;
			attacker.restart(1, 0, true);
			playStrikeSequence(attacker, target, doubleHit, hit);
			boolean countered = target.rollCounter();
			// Reflection and counter cannot both happen, because this branch takes priority. The
			// reflected amount is a fresh damage calculation against the target, scaled by
			// reflectPercent. For example, 30 damage at 20 percent returns 30 * 20 / 100 = 6.
			if (!target.isDead() && hit && target.kind == 3 && ((EnemyUnit)target).reflectPercent > 0)
			{
				// part of the damage is returned to the attacker
				playAnimation(returnEffect.getSequence(0, false), 0, target.x + (target.getFacing() == 0 ? target.offsetX / 2 : -target.offsetX / 2), target.y - target.offsetY / 2);
				attacker.restart(4, 0, true);
				int reflected = attacker.calcPhysicalDamage(target) * ((EnemyUnit)target).reflectPercent / 100;
				attacker.heal(-reflected);
				FloatingText popup = createIconPopup(reflected, GameData.imageBigDigits, attacker.x, attacker.y, attacker.getFacing());
				floatingTexts.addElement(popup);
				if (!attacker.isDead())
				{
					attacker.enqueue(0, -1);
				}
				else
				{
					attacker.enqueue(6, 0);
				}
				needsRedraw = true;
				waitForUnit(attacker);
				waitForEffects();
			}
			else if (countered && !target.isDead() && !isCounter)
			{
				hitCount = 0;
				statusText = target.displayName + TextResources.getText(166);
				playAnimation(counterEffect.getSequence(0, false), 0, target.x, target.y - target.offsetY / 2);
				target.restart(1, 0, true);
				playStrikeSequence(target, attacker, false, true);
				waitForEffects();
				target.enqueue(0, -1);
				statusText = attacker.displayName;
			}
			// Follow-ups use attack animations 2 and 3, and each one rolls crit and hit again. The
			// attacker may have died from reflection, so that is checked each time.
			if (!attacker.isDead() && attacker.rollCombo() && !isCounter && !countered && !target.isDead() && hit)
			{
				boolean doubleHit2 = attacker.rollCrit();
				boolean hit2 = attacker.rollHit(target) || doubleHit2;
				attacker.restart(2, 0, true);
				playStrikeSequence(attacker, target, doubleHit2, hit2);
				if (!attacker.isDead() && attacker.rollCombo() && !target.isDead() && hit2)
				{
					boolean doubleHit3 = attacker.rollCrit();
					boolean hit3 = attacker.rollHit(target) || doubleHit3;
					attacker.restart(3, 0, true);
					playStrikeSequence(attacker, target, doubleHit3, hit3);
				}
			}
			// A confused strike started from the attacker's own place, so there is nothing to walk
			// back from or restore.
			if (!isCounter)
			{
				if (!attacker.isDead())
				{
					attacker.restart(8, 0, true);
					waitForUnit(attacker);
				}
				attacker.x = savedX;
				attacker.y = savedY;
			}
			if (!attacker.isDead())
			{
				attacker.enqueue(0, -1);
			}
			else
			{
				attacker.enqueue(6, 0);
			}
			renderFrame();
			waitForEffects();
			waitForUnit(attacker);
		}
	}
	
	/**
	 * Plays the attacker's current animation to its end and applies physical damage on each new
	 * special frame while hit is set. Then it handles the target's death and clears its shield. It
	 * does nothing if the target is already dead.
	 */
	private void playStrikeSequence(Character attacker, Character target, boolean doubleHit, boolean hit)
	{
		if (attacker != null && target != null && !target.isDead())
		{
			int lastFrame = -1;
			do
			{
				if (attacker.isIdle())
					break;
				long startTime = System.currentTimeMillis();
				updateEffects();
				if (attacker.isOnSpecialFrame() && lastFrame != attacker.getFrame() && hit)
				{
					++hitCount;
					needsRedraw = true;
					if (target.kind == 3)
					{
						target.restart(2, 0, true);
						target.enqueue(0, -1);
					}
					else
					{
						target.restart(4, 0, true);
						target.enqueue(0, -1);
					}
					lastFrame = attacker.getFrame();
					Actor hitAnim = new Actor(hitEffect);
					hitAnim.restart(0, 0, true);
					hitAnim.x = target.x;
					hitAnim.y = target.y;
					spriteList.addElement(hitAnim);
					// A double hit shifts the damage left one bit, so 25 becomes 50.
					int damage = attacker.calcPhysicalDamage(target);
					if (doubleHit)
					{
						damage <<= 1;
					}
					FloatingText popup = createIconPopup(damage, GameData.imageBigDigits, target.x, target.y, target.getFacing());
					floatingTexts.addElement(popup);
					target.heal(-damage);
				}
				Graphics g = GameScreen.graphics;
				// During a double hit, the screen shows only the two fighters and the effects,
				// with no background or panels.
				if (doubleHit)
				{
					GameScreen.clearScreen(g);
					target.draw(g, target.x, target.y);
					attacker.draw(g, attacker.x, attacker.y);
					drawPopups(g);
					drawSprites(g);
				}
				else
				{
					paint(g);
				}
				GameScreen.instance.flushGraphics();
				int elapsed = (int)(System.currentTimeMillis() - startTime);
				GraphicsUtil.sleep(Math.max(5L, 33 - elapsed));
			}
			while (true);
			// No damage frame was reached. A miss never records a frame, so every miss ends here
			// and shows text 104. A hit with no special frame is applied once, multiplied by
			// damageDivisor and then doubled if it was a double hit.
			if (lastFrame == -1)
			{
				if (hit)
				{
					int damage = attacker.calcPhysicalDamage(target);
					damage *= attacker.damageDivisor;
					if (doubleHit)
					{
						damage <<= 1;
					}
					FloatingText popup = createIconPopup(damage, GameData.imageBigDigits, target.x, target.y, target.getFacing());
					floatingTexts.addElement(popup);
					target.heal(-damage);
					needsRedraw = true;
				}
				else
				{
					FloatingText popup = createTextPopup(TextResources.getText(104), target.x, target.y);
					floatingTexts.addElement(popup);
				}
			}
			// The same death handling as performSkill uses.
			if (target.isDead())
			{
				if (target.kind == 2)
				{
					target.enqueue(6, 0);
					waitForUnit(target);
				}
				else if (target.hasAnim(3))
				{
					target.enqueue(3, 0);
				}
				else
				{
					target.playAnim(-1);
					Animation deathAnim = dieEffect.getSequence(0, false);
					playAnimation(deathAnim, 0, target.x, target.y);
				}
			}
			// A landed physical hit clears the statusType bit with value 4 and uses up buff 4.
			if (hit)
			{
				target.statusType &= -5;
				target.setBuff(4, 0);
			}
		}
	}
	
	/**
	 * Keeps ticking, through updateEffects, and repainting until every non-null actor is idle with
	 * an empty queue. Without the updateEffects call the actors would never advance and this loop
	 * would not end.
	 */
	private void waitForActors(Actor[] actors)
	{
		if (actors != null && actors.length != 0)
		{
			for (;;)
			{
				// done once every actor is idle and has nothing queued
				boolean allIdle = true;
				if (actors != null && actors.length != 0)
				{
					for (int i = actors.length - 1; i >= 0; --i)
					{
						if (actors[i] == null)
						{
							continue;
						}
						if (!actors[i].isIdle())
						{
							allIdle = false;
							break;
						}
						Actor actor = actors[i];
						if (actor.queue != null && !actor.queue.isEmpty())
						{
							allIdle = false;
							break;
						}
					}
				}
				if (allIdle)
					break;
				long startTime = System.currentTimeMillis();
				updateEffects();
				renderFrame();
				int elapsed = (int)(System.currentTimeMillis() - startTime);
				GraphicsUtil.sleep(Math.max(5L, 33 - elapsed));
			}
		}
	}
	
	/**
	 * Inserts unit into the first count entries of arr, kept in falling speed order. With speeds
	 * [9, 5] and a new unit of speed 7, it shifts 5 right and gives [9, 7, 5]. An equal speed goes
	 * after the existing entries. The call is ignored when arr is full or unit is null.
	 */
	private static void insertByPriority(Character[] arr, int count, Character unit)
	{
		if (count < arr.length && unit != null)
		{
			if (count == 0)
			{
				arr[0] = unit;
			}
			else
			{
				for (int i = 0; i < count; ++i)
				{
					if (unit.getSpeed() > arr[i].getSpeed())
					{
						for (; count > i; --count)
						{
							arr[count] = arr[count - 1];
						}
						arr[i] = unit;
						return;
					}
				}
				arr[count] = unit;
			}
		}
	}
	
	/**
	 * Runs one status tick for an actor that has a status with turns left. Returns whether the
	 * actor loses this turn: it is impaired, or it dies from the tick. Code -5 also makes the
	 * actor strike a random side before returning.
	 */
	private boolean runStatusEffect(Character actor)
	{
		boolean losesTurn = false;
		if (actor != null && actor.statusType != 0 && actor.statusTurns != 0)
		{
			// Read before statusDamage runs, so it reflects the status as it was when the turn
			// started.
			losesTurn = actor.isImpaired();
			FloatingText popup;
			int result = actor.statusDamage();
			if (result > 0)
			{
				popup = createIconPopup(result, GameData.imageBigDigits, actor.x, actor.y, actor.getFacing());
			}
			else
			{
				popup = createStatusPopup(result, actor.x, actor.y, actor.getFacing());
				// An unmapped code returns here, so the -5 action and the death check are skipped.
				if (popup == null)
					return losesTurn;
			}
			floatingTexts.addElement(popup);
			needsRedraw = true;
			// Blocks until this popup has bounced to rest and been removed, so the tick is
			// readable before the action that follows.
			if (popup != null && (floatingTexts.contains(popup) || spriteList.contains(popup)))
			{
				while (true)
				{
					long startTime = System.currentTimeMillis();
					updateEffects();
					renderFrame();
					if (!floatingTexts.contains(popup) && !spriteList.contains(popup))
					{
						break;
					}
					int elapsed = (int)(System.currentTimeMillis() - startTime);
					GraphicsUtil.sleep(Math.max(5L, 33 - elapsed));
				}
			}
			// a confused unit strikes a random side
			if (result == -5)
			{
				// Each side has a 50 percent chance. The strike passes isCounter true, so the
				// actor stays in place and there are no counters or follow-ups. pickRandomAlive
				// can return the actor itself.
				if (actor.kind == 3)
				{
					if (GraphicsUtil.randomBelow(100) < 50)
					{
						enemyAttack((EnemyUnit)actor, pickRandomAlive(enemies), true);
					}
					else
					{
						enemyAttack((EnemyUnit)actor, pickRandomAlive(party), true);
					}
				}
				else if (GraphicsUtil.randomBelow(100) < 50)
				{
					unitStrike(actor, pickRandomAlive(party), true);
				}
				else
				{
					unitStrike(actor, pickRandomAlive(enemies), true);
				}
			}
			if (actor.isDead())
			{
				losesTurn = true;
			}
		}
		return losesTurn;
	}
	
	/**
	 * Picks count distinct living units at random. When count is at least the number alive, it
	 * returns all of them in collectAlive's order. Returns null if no one is alive.
	 */
	private static Character[] chooseRandom(Character[] pool, int count)
	{
		Vector alive = collectAlive(pool);
		Character[] result;
		if (alive == null || alive.size() == 0)
		{
			result = null;
		}
		else if (count >= alive.size())
		{
			result = new Character[alive.size()];
			for (int i = 0; i < result.length; ++i)
			{
				result[i] = (Character)alive.elementAt(i);
			}
		}
		else
		{
			result = new Character[count];
			for (int i = 0; i < result.length; ++i)
			{
				int index = GraphicsUtil.randomBelow(alive.size());
				result[i] = (Character)alive.elementAt(index);
				// Removing each pick stops the same unit being chosen twice.
				alive.removeElementAt(index);
			}
		}
		return result;
	}
	
	/**
	 * Collects up to count eligible units, starting at start and wrapping. With four units, start
	 * 2, count 2 and unit 3 dead, the result is units 2 and 0. Returns null if none qualify.
	 */
	private static Character[] selectTargets(Character[] units, int start, int count, boolean includeDead)
	{
		if (units != null && count > 0)
		{
			Vector selected = new Vector();
			int found = 0;
			int index = start;
			for (int offset = 0; offset < units.length; ++offset)
			{
				Character actor = units[index];
				if (includeDead || !actor.isDead())
				{
					selected.addElement(actor);
					++found;
					if (found == count)
						break;
				}
				index = (index + 1) % units.length;
			}
			if (selected.size() == 0)
				return null;
			Character[] result = new Character[selected.size()];
			for (int i = 0; i < result.length; ++i)
			{
				result[i] = (Character)selected.elementAt(i);
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Interactive target picker. Keys 2 and 8 move the cursor to the previous or next eligible
	 * unit, key 5 returns the current group, and key -7 cancels with null. The group is count
	 * units from the cursor, so a multi-target skill highlights several units.
	 */
	private Character[] chooseTargets(Character[] units, boolean includeDead, int count)
	{
		if (units == null)
			return null;
		int cursor = nextAliveIndex(units, -1, includeDead);
		if (cursor == -1)
			return null;
		Character[] selected = selectTargets(units, cursor, count, includeDead);
		for (;;)
		{
			long startTime = System.currentTimeMillis();
			int key = GameScreen.takeKey();
			switch (key)
			{
				case -7:
					return null;
				case Canvas.KEY_NUM2:
					if (units != null)
					{
						// Adding units.length before the modulo keeps the index non-negative when
						// the cursor is at 0.
						int current = (cursor - 1 + units.length) % units.length;
						for (int offset = 0; offset < units.length; ++offset)
						{
							Character unit = units[current];
							if (unit != null && (includeDead || !unit.isDead()))
							{
								cursor = current;
								break;
							}
							current = (current - 1 + units.length) % units.length;
						}
					}
					else
					{
						cursor = -1;
					}
					selected = selectTargets(units, cursor, count, includeDead);
					break;
				case Canvas.KEY_NUM5:
					return selected;
				case Canvas.KEY_NUM8:
					cursor = nextAliveIndex(units, cursor, includeDead);
					selected = selectTargets(units, cursor, count, includeDead);
					break;
			}
			updateEffects();
			paint(GameScreen.graphics);
			if (selected != null)
			{
				for (int i = 0; i < selected.length; ++i)
				{
					Graphics g = GameScreen.graphics;
					Character actor = selected[i];
					// pointerFrame advances once for each highlighted unit in each frame, cycling
					// 0 to 19. Divided by 5 it nudges the pointer 0 to 3 pixels.
					pointerFrame = (pointerFrame + 1) % 20;
					if (pointerImage != null && actor != null)
					{
						switch (actor.kind)
						{
							case 2:
								GraphicsUtil.drawImage(g, pointerImage, Sprite.TRANS_MIRROR, actor.x - actor.offsetX / 2 + pointerFrame / 5, actor.y - actor.offsetY / 2, Graphics.BOTTOM | Graphics.RIGHT);
								break;
							case 3:
								g.drawImage(pointerImage, actor.x + actor.offsetX / 2 - pointerFrame / 5, actor.y - actor.offsetY / 2, Graphics.BOTTOM | Graphics.LEFT);
								break;
						}
						// Enemies also get a 40-pixel HP bar, filled to 40 * percent / 100 - 2, so
						// 50 percent fills 18 pixels.
						if (actor.kind == 3 && actor != null)
						{
							int barX = actor.x - 20;
							int barY = actor.y - 7;
							g.setColor(65280);
							g.fillRect(barX + 1, barY + 1, 40 * actor.getHpPercent() / 100 - 2, 5);
							g.setColor(0);
							g.drawRect(barX, barY, 39, 6);
						}
					}
				}
			}
			GameScreen.instance.flushGraphics();
			int elapsed = (int)(System.currentTimeMillis() - startTime);
			GraphicsUtil.sleep(Math.max(5L, 33 - elapsed));
		}
	}
	
	/**
	 * Scans from the last index down, so living units come out in reverse array order. A null or
	 * empty array gives null rather than an empty Vector.
	 */
	private static Vector collectAlive(Character[] units)
	{
		if (units == null || units.length == 0)
		{
			return null;
		}
		Vector result = new Vector();
		for (int i = units.length - 1; i >= 0; --i)
		{
			if (units[i] != null && !units[i].isDead())
			{
				result.addElement(units[i]);
			}
		}
		return result;
	}
	
	/**
	 * Menu entries are matched by label text, so these TextResources ids must match the menuLabels built
	 * in the static block.
	 */
	private void runUnitCommand(Character unit)
	{
		// Runs one hero turn: a status tick, then the command wheel until an action ends the turn,
		// then the end-of-turn status and buff countdowns.
		statusText = unit.displayName;
		activeIcon = unit.icon;
		// An impaired or dying hero skips the menu but still gets the end-of-turn ticks below.
		boolean finished = runStatusEffect(unit);
		if (!finished)
		{
			commandMenu.reset();
			statusText = commandMenu.getSelectedLabel();
			GameScreen.clearKeys();
			for (;;)
			{
				long startTime = System.currentTimeMillis();
				int key = GameScreen.takeKey();
				switch (key)
				{
					// Key -7 only returns the wheel to its starting entry. Commands cannot be
					// cancelled from here.
					case -7:
						commandMenu.reset();
						statusText = commandMenu.getSelectedLabel();
						break;
					case Canvas.KEY_NUM2:
					case Canvas.KEY_NUM4:
						commandMenu.selectPrevious();
						statusText = commandMenu.getSelectedLabel();
						break;
					case Canvas.KEY_NUM5:
					{
						// finished stays false for a cancelled picker or a command that does not
						// use the turn, so the wheel keeps running.
						String selected = commandMenu.getSelectedLabel();
						if (selected == null)
						{
							finished = true;
						}
						else if (selected.equals(TextResources.getText(148)))
						{
							// Plain attack on one living enemy chosen by the player.
							Character[] targets = chooseTargets(enemies, false, 1);
							if (targets != null)
							{
								EnemyUnit enemy = (EnemyUnit)targets[0];
								if (enemy != null)
								{
									unitStrike(unit, enemy, false);
									finished = true;
								}
								else
								{
									finished = false;
								}
							}
							else
							{
								finished = false;
							}
						}
						else if (selected.equals(TextResources.getText(150)))
						{
							// Only sets the flag. The success roll happens in the next update().
							if (allowEscape)
							{
								escapePending = true;
								finished = true;
							}
							else
							{
								new MessageBox(TextResources.getText(152), 2000L).run();
								finished = false;
							}
						}
						else if (selected.equals(TextResources.getText(38)))
						{
							// Bit 2 of statusType blocks skills here, just as it blocks them for
							// enemies.
							if ((unit.statusType & 2) != 0)
							{
								new MessageBox(TextResources.getText(157), 2000L).run();
								finished = false;
							}
							else
							{
								Skill skill = null;
								if (unit != null)
								{
									TargetPicker picker = new TargetPicker(this, unit);
									new TitledPanel(picker, GameScreen.screenWidth / 8, GameScreen.screenHeight / 8, (GameScreen.screenWidth * 3) / 4, (GameScreen.screenHeight * 3) / 4).run();
									needsRedraw = true;
									skill = picker.choose();
								}
								if (skill != null)
								{
									// Target type 1 aims at enemies, and any other type aims at
									// the party.
									Character[] pool = skill.getTargetType() == 1 ? enemies : party;
									// Only an effectKind 4 skill with statusMask 32 may target dead units.
									Character[] skillTargets = chooseTargets(pool, skill.template.effectKind == 4 && skill.template.statusMask == 32, skill.template.targetCount);
									if (skillTargets != null)
									{
										// Energy is paid only after targets are confirmed, so
										// cancelling target selection costs nothing.
										unit.restoreEnergy(-skill.getEnergyCost());
										if (unit != null && skillTargets != null && skillTargets.length != 0 && skill != null)
										{
											statusText = skill.getTitle();
											unit.restart(2, 0, true);
											waitForUnit(unit);
											unit.playAnim(0);
											renderFrame();
											performSkill(unit, skill, skillTargets);
											renderFrame();
											statusText = null;
										}
										finished = true;
									}
									else
									{
										finished = false;
									}
								}
								else
								{
									finished = false;
								}
							}
						}
						else if (selected.equals(TextResources.getText(141)))
						{
							// Item command: the item dialog, then party targets, then a shared
							// item animation, then the effect on each target.
							ItemScreen2 picker = new ItemScreen2(this);
							new TitledPanel(picker, GameScreen.screenWidth / 8, GameScreen.screenHeight / 8, (GameScreen.screenWidth * 3) / 4, (GameScreen.screenHeight * 3) / 4).run();
							needsRedraw = true;
							Modifier choice = picker.getChosen();
							if (choice != null)
							{
								// cureMask 32 allows dead targets. A kind of 2 covers the
								// whole party.
								Character[] targets = chooseTargets(party, choice.cureMask == 32, (choice.kind == 2) ? party.length : 1);
								if (targets != null)
								{
									// One item is used up as soon as targets are confirmed, before
									// its effect and before finished is decided.
									MapScreen.instance.removeItemCount(choice, 1);
									if (unit != null && targets != null && targets.length != 0 && choice != null)
									{
										statusText = choice.getTitle();
										unit.restart(5, 0, true);
										waitForUnit(unit);
										unit.playAnim(0);
										renderFrame();
										if (unit != null && choice != null && targets != null)
										{
											// The same animation asset is used for every item.
											Animation2 set = Animation2.load("r111");
											Animation anim = null;
											if (set != null)
											{
												anim = set.getSequence(0, false);
												anim.setLoopLimit(0);
											}
											while (anim != null && !anim.isFinished())
											{
												long animStart = System.currentTimeMillis();
												updateEffects();
												anim.advance();
												Graphics g = GameScreen.graphics;
												paint(g);
												for (int i = 0; i < targets.length; ++i)
												{
													anim.draw(g, targets[i].x, targets[i].y);
												}
												GameScreen.instance.flushGraphics();
												int used = (int)(System.currentTimeMillis() - animStart);
												GraphicsUtil.sleep(Math.max(5L, 33 - used));
											}
											for (int i = 0; i < targets.length; ++i)
											{
												Character target = targets[i];
												int gain = choice.applyTo(target);
												FloatingText popup;
												if (gain >= 0)
												{
													popup = createIconPopup(gain, GameData.imageBigDigits, target.x, target.y, unit.getFacing());
												}
												else
												{
													popup = createStatusPopup(gain, target.x, target.y, unit.getFacing());
												}
												floatingTexts.addElement(popup);
											}
											needsRedraw = true;
											for (int i = 0; i < targets.length; ++i)
											{
												if (!targets[i].isDead())
												{
													targets[i].enqueue(0, -1);
												}
											}
											waitForEffects();
										}
										renderFrame();
										statusText = unit.displayName;
									}
									// Some items leave the turn open, depending on usableInBattle.
									finished = choice.usableInBattle;
								}
								else
								{
									finished = false;
								}
							}
							else
							{
								finished = false;
							}
						}
						else if (selected.equals(TextResources.getText(149)))
						{
							// Opens an inventory screen over the fixed shopItemIds list. Closing
							// it never ends the turn.
							InventoryScreen shop = new InventoryScreen(shopItemIds);
							new TitledPanel(shop, GameScreen.offsetX, GameScreen.offsetY, GameScreen.designWidth, GameScreen.designHeight).run();
							needsRedraw = true;
							finished = false;
						}
						else if (selected.equals(TextResources.getText(151)))
						{
							// Ends the turn with no action.
							finished = true;
						}
						else
						{
							finished = false;
						}
						break;
					}
					case Canvas.KEY_NUM6:
					case Canvas.KEY_NUM8:
						commandMenu.selectNext();
						statusText = commandMenu.getSelectedLabel();
						break;
				}
				if (finished)
				{
					break;
				}
				commandMenu.handleKey(0, 0);
				updateEffects();
				paint(GameScreen.graphics);
				commandMenu.paint(GameScreen.graphics);
				GameScreen.instance.flushGraphics();
				int elapsed = (int)(System.currentTimeMillis() - startTime);
				GraphicsUtil.sleep(Math.max(5L, 33 - elapsed));
			}
		}
		// Lets the turn's popups and effects finish, then counts down statuses and buffs. A status
		// tick can kill the hero at this point, so the death animation is checked afterward.
		waitForEffects();
		unit.tickStatus();
		unit.tickBuffs();
		if (unit.isDead())
		{
			unit.playAnim(6);
		}
		statusText = null;
		activeIcon = null;
	}
	
	/**
	 * Draws spriteList over the scene, in insertion order.
	 */
	private void drawSprites(Graphics g)
	{
		for (int i = 0; i < spriteList.size(); ++i)
		{
			Entity sprite = (Entity)spriteList.elementAt(i);
			sprite.draw(g, sprite.x, sprite.y);
		}
	}
	
	/**
	 * Wraps one unit for waitForActors.
	 */
	private void waitForUnit(Character unit)
	{
		if (unit != null)
		{
			Actor[] actors = new Actor[1];
			actors[0] = unit;
			waitForActors(actors);
		}
	}
	
	/**
	 * True when every unit is dead. A null array also counts as defeated.
	 */
	private static boolean allDefeated(Character[] units)
	{
		if (units != null)
		{
			for (int i = 0; i < units.length; ++i)
			{
				if (!units[i].isDead())
					return false;
			}
			return true;
		}
		return true;
	}
	
	private void drawPopups(Graphics g)
	{
		for (int i = 0; i < floatingTexts.size(); ++i)
		{
			Entity popup = (Entity)floatingTexts.elementAt(i);
			popup.draw(g, popup.x, popup.y);
		}
	}
	
	/**
	 * Builds the command wheel from /battle.pak: six icons matching the six menuLabels, and three
	 * bar images.
	 */
	private void loadAssets()
	{
		ResourcePack archive = ResourcePack.load("/battle.pak");
		Image[] menuIcons = new Image[6];
		for (int i = 0; i < menuIcons.length; ++i)
		{
			menuIcons[i] = archive.getImage("i" + i + ".png");
		}
		Image[] menuBars = new Image[3];
		for (int i = 0; i < menuBars.length; ++i)
		{
			menuBars[i] = archive.getImage("bm" + i + ".png");
		}
		int barHeight = menuBars[0].getHeight();
		int iconHeight = menuIcons[0].getHeight();
		// The wheel radius is half the height a menu bar has beyond a menu icon.
		int radius = (barHeight - iconHeight) / 2;
		commandMenu = new WheelMenu(GameScreen.centerX, GameScreen.centerY, radius, menuIcons, menuLabels, menuBars);
	}
	
	/**
	 * Rebuilds turnOrder from scratch, sorted by current speed, with every hero inserted before
	 * any enemy. update() calls it again after the last slot has acted, so speed changes take
	 * effect the next round.
	 */
	private void buildActorOrder()
	{
		turnOrder = new Character[party.length + enemies.length];
		int count = 0;
		for (int i = 0; i < party.length; ++i, ++count)
		{
			insertByPriority(turnOrder, count, party[i]);
		}
		for (int i = 0; i < enemies.length; ++i, ++count)
		{
			insertByPriority(turnOrder, count, enemies[i]);
		}
	}
	
	/**
	 * Enemies with a name seen earlier in the list reuse that enemy's animation data, so each set
	 * is loaded once. Each enemy stands at the slot matching its index, facing direction 0.
	 */
	private void placeEnemies()
	{
		for (int i = 0; i < enemies.length; ++i)
		{
			EnemyUnit enemy = enemies[i];
			for (int j = 0; j < i; ++j)
			{
				if (enemies[j].getName().equals(enemy.getName()))
				{
					enemy.setData(enemies[j].getData());
				}
			}
			if (enemy.getData() == null)
			{
				enemy.loadSource();
			}
			enemy.playAnim(0);
			enemy.x = enemyPositions[i][0];
			enemy.y = enemyPositions[i][1];
			enemy.setFacing(0);
		}
	}
	
	/**
	 * Blocks, ticking and repainting, until every popup has rested and every hit effect has gone
	 * idle.
	 */
	private void waitForEffects()
	{
		if (!floatingTexts.isEmpty() || !spriteList.isEmpty())
		{
			while (true)
			{
				long startTime = System.currentTimeMillis();
				updateEffects();
				renderFrame();
				if (floatingTexts.isEmpty() && spriteList.isEmpty())
					break;
				int elapsed = (int)(System.currentTimeMillis() - startTime);
				GraphicsUtil.sleep(Math.max(5L, 33 - elapsed));
			}
		}
	}
	
	/**
	 * Marks defeat and returns true, which ends the battle, unless flag 8 is set. In that case the
	 * party is fully restored, each living enemy loses half its current HP, and the battle goes
	 * on.
	 */
	private boolean onPartyDefeated()
	{
		statusText = TextResources.getText(156);
		phase = 2;
		if (showHint)
		{
			new MessageBox(TextResources.getText(213), -1L).run();
		}
		boolean win = true;
		if (PurchaseScreen.hasFlag(8))
		{
			for (int i = 0; i < party.length; ++i)
			{
				party[i].resetToMax();
				party[i].playAnim(0);
			}
			for (int i = 0; i < enemies.length; ++i)
			{
				if (!enemies[i].isDead())
				{
					enemies[i].heal(-enemies[i].getHp() / 2);
				}
			}
			win = false;
		}
		return win;
	}
	
	/**
	 * Each enemy may add one random item from its loot row. No loot drops when the lead hero is
	 * more than five levels above the enemies' average, for example hero level 12 against an
	 * average of 6.
	 */
	private Item[] rollLoot()
	{
		Item[] result;
		if (party[0].getLevel() > Character.averageLevel(enemies) + 5)
		{
			result = null;
		}
		else
		{
			short[][] table = null;
			Vector chosen = new Vector();
			for (int i = 0; i < enemies.length; ++i)
			{
				EnemyUnit enemy = enemies[i];
				int chance = enemy.dropChance;
				// Hard mode and a cleared game each double the drop chance, so 10 becomes 40 with
				// both.
				if (PurchaseScreen.hardMode)
				{
					chance <<= 1;
				}
				if (MapScreen.instance.gameCleared)
				{
					chance <<= 1;
				}
				if (GraphicsUtil.randomBelow(100) <= chance)
				{
					// The table loads lazily, only once some drop roll passes. A load failure
					// cancels all loot for this battle.
					if (table == null)
					{
						table = loadLootTable();
					}
					if (table == null)
						return null;
					Vector options = buildLootList(enemy.lootId, table);
					if (options != null && options.size() > 0)
					{
						chosen.addElement(options.elementAt(GraphicsUtil.randomBelow(options.size())));
					}
				}
			}
			if (chosen.size() == 0)
			{
				result = null;
			}
			else
			{
				result = new Item[chosen.size()];
				for (int i = 0; i < result.length; ++i)
				{
					result[i] = (Item)chosen.elementAt(i);
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads /d.dat: a short group count, then for each group a short key, a byte length and that
	 * many shorts. Each row becomes {key, ids...}, and a non-positive length gives a key-only row.
	 * Returns null for a missing resource, a non-positive count or a read error.
	 */
	private static short[][] loadLootTable()
	{
		byte[] data = GraphicsUtil.readResource("/d.dat");
		short[][] result;
		if (data == null)
		{
			result = null;
		}
		else
		{
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream stream = new DataInputStream(byteStream);
			try
			{
				short groupCount = stream.readShort();
				if (groupCount <= 0)
					return null;
				result = new short[groupCount][];
				for (int i = 0; i < result.length; ++i)
				{
					short key = stream.readShort();
					short len = stream.readByte();
					if (len <= 0)
					{
						result[i] = new short[1];
						result[i][0] = key;
					}
					else
					{
						result[i] = new short[len + 1];
						result[i][0] = key;
						for (int j = 1; j < result[i].length; ++j)
						{
							result[i][j] = stream.readShort();
						}
					}
				}
				return result;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				GraphicsUtil.closeQuietly(byteStream);
				GraphicsUtil.closeQuietly(stream);
			}
			result = null;
		}
		return result;
	}
	
	/**
	 * Sums each enemy's reward and scales it by level difference. The sum doubles when enemies
	 * average more than five levels above the heroes, and otherwise it shifts by a fifth per
	 * level. A sum of 50 gives 70 with enemies at 12 and heroes at 10, and 30 with enemies at 8
	 * and heroes at 10.
	 */
	private int calcSkillPointReward()
	{
		int baseAmount = 0;
		for (int i = 0; i < enemies.length; ++i)
		{
			baseAmount += enemies[i].skillPointReward;
		}
		int enemyLevel = Character.averageLevel(enemies);
		int heroLevel = Character.averageLevel(party);
		if (enemyLevel - 5 > heroLevel)
		{
			baseAmount <<= 1;
		}
		else
		{
			baseAmount = baseAmount + (enemyLevel - heroLevel) * baseAmount / 5;
		}
		// A large hero lead turns the sum negative. Heroes at 16 against enemies at 10 give 50 -
		// 300 / 5 = -10, so the clamp returns 0.
		return Math.max(0, baseAmount);
	}
	
	/**
	 * Only a level deficit changes the sum: there is no bonus for stronger enemies. The result is
	 * then halved unless PurchaseScreen.noPenalty is set. For example, cost 40 with enemies at 6 and
	 * heroes at 8 gives 40 - 80/5 = 24, which halves to 12.
	 */
	private int calcCoinReward()
	{
		int result = 0;
		for (int i = 0; i < enemies.length; ++i)
		{
			result += enemies[i].coinReward;
		}
		int enemyLevel = Character.averageLevel(enemies);
		int heroLevel = Character.averageLevel(party);
		if (enemyLevel < heroLevel)
		{
			result = result + (enemyLevel - heroLevel) * result / 5;
		}
		if (!PurchaseScreen.noPenalty)
		{
			result >>= 1;
		}
		return Math.max(0, result);
	}
	
	/**
	 * One repaint and flush with no ticking. Callers that need movement run updateEffects first.
	 */
	private void renderFrame()
	{
		paint(GameScreen.graphics);
		GameScreen.instance.flushGraphics();
	}
	
	/**
	 * Advances all units one tick, moves every popup one bounce step and drops those at rest, then
	 * ticks the hit effects.
	 */
	private void updateEffects()
	{
		for (int i = 0; i < party.length; ++i)
		{
			party[i].tick();
		}
		for (int i = 0; i < enemies.length; ++i)
		{
			enemies[i].tick();
		}
		Vector done = new Vector();
		for (int i = 0; i < floatingTexts.size(); ++i)
		{
			FloatingText text = (FloatingText)floatingTexts.elementAt(i);
			// popups bounce until they come to rest
			if (text.y != text.restY || text.stepY != 0)
			{
				// Starting at stepY -8 with accel 1, a popup rises 28 pixels and falls back in 15
				// frames. It then bounces with -3 and then -1, and is removed after about 21
				// frames.
				text.stepY += text.accel;
				text.stepX += 0;
				text.x += text.stepX;
				text.y += text.stepY;
				if (text.y >= text.restY)
				{
					// Each landing keeps half the downward speed, turned upward, until it reaches
					// 0 and the popup is done.
					text.stepY = -Math.abs(text.stepY / 2);
					text.y = text.restY;
				}
			}
			if (text.stepY == 0 && text.restY == text.y)
			{
				done.addElement(text);
			}
		}
		for (int i = 0; i < done.size(); ++i)
		{
			floatingTexts.removeElement(done.elementAt(i));
		}
		removeFinishedSprites();
	}
	
	/**
	 * Ticks every hit effect first and removes those that are idle afterward, so the list is not
	 * changed while it is being scanned.
	 */
	private void removeFinishedSprites()
	{
		Vector finished = new Vector();
		for (int i = 0; i < spriteList.size(); ++i)
		{
			Actor actor = (Actor)spriteList.elementAt(i);
			actor.tick();
			if (actor.isIdle())
			{
				finished.addElement(actor);
			}
		}
		for (int i = 0; i < finished.size(); ++i)
		{
			spriteList.removeElement(finished.elementAt(i));
		}
	}
	
	/**
	 * Links every unit into one list through next, using Entity.insertSorted's order starting from
	 * party[0]. paintContent draws the list in that order. hide() clears the links on the heroes.
	 */
	private void buildDrawList()
	{
		drawList = party[0];
		for (int i = 1; i < party.length; ++i)
		{
			if (party[i] != null)
			{
				drawList = Entity.insertSorted(drawList, party[i]);
			}
		}
		for (int i = 0; i < enemies.length; ++i)
		{
			if (enemies[i] != null)
			{
				drawList = Entity.insertSorted(drawList, enemies[i]);
			}
		}
	}
	
	/**
	 * Loads the battle behind a progress screen: saves the map state, snapshots each map unit's
	 * look, swaps in battle animations and positions, places enemies, builds the draw and turn
	 * lists, loads images and effects, then starts the battle music.
	 */
	@Override
	public final void show()
	{
		super.show();
		long startTime = System.currentTimeMillis();
		GameScreen.loadTip();
		GraphicsUtil.wipeOut(GameScreen.graphics, GameScreen.instance);
		TileMap map = MapScreen.instance.board;
		// A map snapshot is stored here so hide() can reload it through findSnapshot.
		MapScreen.instance.saveSnapshot();
		GameScreen.showProgress(10);
		map.refreshObjects();
		if (map.sprites != null)
		{
			for (int i = map.sprites.length - 1; i >= 0; --i)
			{
				map.sprites[i].clearState();
			}
		}
		GameScreen.showProgress(20);
		// The party is the map's own unit array, so every battle change to these units lands on
		// them directly. hide() undoes the look, position and HP changes.
		Character[] team = MapScreen.instance.units;
		origin[0] = team[0].x;
		origin[1] = team[0].y;
		originSide = team[0].getFacing();
		// The overworld look of each unit is captured before setData and playForced replace it,
		// so hide can restore it.
		savedAnimIds = new int[team.length];
		savedFrames = new int[team.length];
		savedFlipped = new boolean[team.length];
		savedNames = new String[team.length];
		for (int i = 0; i < team.length; ++i)
		{
			Actor unit = team[i];
			savedAnimIds[i] = unit.animId;
			savedFrames[i] = unit.getFrame();
			savedFlipped[i] = unit.isFlipped();
			savedNames[i] = unit.getName();
		}
		party = MapScreen.instance.units;
		heroPortraits = new Image[party.length];
		for (int i = 0; i < party.length; ++i)
		{
			Character hero = party[i];
			// Each hero's name icon, small head image and battle animation set are found by the
			// hero's tag.
			hero.icon = GraphicsUtil.loadImage("/name" + hero.tag + ".png");
			heroPortraits[i] = hero.loadHeadSmall();
			hero.setData(Animation2.load("r" + hero.tag + "s"));
			hero.x = heroPositions[i][0];
			hero.y = heroPositions[i][1];
			hero.playForced(0, 0, -1, false, true);
			hero.setFacing(1);
		}
		GameScreen.showProgress(30);
		placeEnemies();
		GameScreen.showProgress(40);
		buildDrawList();
		GameScreen.showProgress(50);
		buildActorOrder();
		GameScreen.showProgress(60);
		// A missing background for this id falls back to background 0.
		background = GraphicsUtil.loadImage("/bg" + backgroundId + ".png");
		if (background == null)
		{
			background = GraphicsUtil.loadImage("/bg0.png");
		}
		pointerImage = GraphicsUtil.loadImage("/pointer.png");
		hitEffect = Animation2.load("hit");
		dieEffect = Animation2.load("die");
		counterEffect = Animation2.load("counter");
		returnEffect = Animation2.load("return");
		GameScreen.showProgress(100);
		// Pads the loading screen to about two seconds from start when loading was faster.
		GraphicsUtil.sleep(startTime + 2000L - System.currentTimeMillis());
		loadAssets();
		// Recorded before playMusic replaces it, so hide() can restore it.
		savedMusic = GameData.currentMusic;
		GameData.playMusic(musicId, -1, GameData.musicVolumeIndex);
		needsRedraw = true;
		GameScreen.tip = null;
	}
	
	/**
	 * Draws the layers from back to front: the background between a 47-pixel top bar and an
	 * 82-pixel bottom panel, the top bar with status text, the hero panel when flagged, every unit
	 * in drawList order, then popups, hit effects and the combo count.
	 */
	@Override
	public final void paintContent(Graphics graphics, int x, int y)
	{
		if (background != null)
		{
			// The background is clipped to the screen width and to the height between the two
			// bars, and drawn from y 47.
			GraphicsUtil.drawImageRegion(graphics, background, 0, 0, Math.min(background.getWidth(), GameScreen.screenWidth), Math.min(background.getHeight(), (GameScreen.screenHeight - 47) - 82), Sprite.TRANS_NONE, 0, 47, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			GameScreen.fillRect(graphics, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight - 82);
		}
		graphics.setColor(3417129);
		graphics.fillRect(0, 0, GameScreen.screenWidth, 47);
		FramedWidget.drawFrame(graphics, panelColors, 0, 0, GameScreen.screenWidth, 47);
		if (activeIcon != null)
		{
			// The icon is anchored right and vertically centred 3 pixels from the edge. The
			// status text is centred in the space left of it.
			graphics.drawImage(activeIcon, GameScreen.screenWidth - 3, 23, Graphics.VCENTER | Graphics.RIGHT);
			SpriteSheet.drawColoredText(GameScreen.graphics, 12237510, statusText, (GameScreen.screenWidth - activeIcon.getWidth()) / 2, 23 - GraphicsUtil.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
		}
		else
		{
			SpriteSheet.drawColoredText(GameScreen.graphics, 12237510, statusText, GameScreen.centerX, 23 - GraphicsUtil.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
		}
		if (needsRedraw)
		{
			int panelY = GameScreen.screenHeight - 82;
			graphics.setColor(14071180);
			graphics.fillRect(0, panelY, GameScreen.screenWidth, 82);
			FramedWidget.drawFrame(graphics, panelColors, 0, panelY, GameScreen.screenWidth, 82);
			// Each slot is 54 pixels wide with slotGap between slots. It holds a portrait, an HP
			// bar with current and max numbers, an energy bar with its numbers, and the name icon.
			int cursorX = BattleScreen.slotGap;
			for (int slot = 0; slot < party.length; ++slot)
			{
				int rowTop = panelY + 5;
				if (slot < party.length)
				{
					Character hero = party[slot];
					int centerX = cursorX + 27;
					Image portrait;
					if (slot >= heroPortraits.length)
					{
						portrait = null;
					}
					else
					{
						portrait = heroPortraits[slot];
					}
					if (portrait != null)
					{
						graphics.drawImage(portrait, centerX, rowTop, Graphics.HCENTER | Graphics.TOP);
					}
					rowTop += 20;
					graphics.setColor(4471353);
					graphics.fillRect(cursorX, rowTop, 54, 23);
					rowTop++;
					GraphicsUtil.drawGradientBar(graphics, 51, cursorX + 1, rowTop, hero.getHpPercent(), StatusPanel.HP_COLORS);
					rowTop += StatusPanel.HP_COLORS.length;
					// The separator strip is centered on the slot. The current value is
					// right-aligned to its left edge and the maximum left-aligned to its right
					// edge.
					int digitWidth = GraphicsUtil.drawFrameStrip(graphics, GameData.imageDigits, centerX, rowTop, Graphics.HCENTER | Graphics.TOP);
					GraphicsUtil.drawNumber(graphics, GameData.imageDigits, hero.getHp(), centerX - digitWidth / 2, rowTop, Graphics.TOP | Graphics.RIGHT);
					GraphicsUtil.drawNumber(graphics, GameData.imageDigits, hero.getMaxHp(), centerX + digitWidth / 2, rowTop, Graphics.TOP | Graphics.LEFT);
					rowTop += GameData.imageDigits.getHeight();
					GraphicsUtil.drawGradientBar(graphics, 51, cursorX + 1, rowTop, hero.getEnergyPercent(), StatusPanel.MP_COLORS);
					rowTop += StatusPanel.HP_COLORS.length;
					digitWidth = GraphicsUtil.drawFrameStrip(graphics, GameData.imageDigits, centerX, rowTop, Graphics.HCENTER | Graphics.TOP);
					GraphicsUtil.drawNumber(graphics, GameData.imageDigits, hero.getEnergy(), centerX - digitWidth / 2, rowTop, Graphics.TOP | Graphics.RIGHT);
					GraphicsUtil.drawNumber(graphics, GameData.imageDigits, hero.getMaxEnergy(), centerX + digitWidth / 2, rowTop, Graphics.TOP | Graphics.LEFT);
					rowTop += 15;
					if (hero.icon != null)
					{
						graphics.drawImage(hero.icon, centerX, rowTop, Graphics.HCENTER | Graphics.TOP);
					}
				}
				cursorX += 54 + BattleScreen.slotGap;
			}
			needsRedraw = false;
		}
		for (Entity entity = drawList; entity != null; entity = entity.next)
		{
			entity.draw(graphics, entity.x, entity.y);
		}
		drawPopups(graphics);
		drawSprites(graphics);
		// Appears only from the second damaging frame of an action, at the top-right corner under
		// the top bar.
		if (hitCount > 1)
		{
			SpriteSheet.drawOutlinedText(graphics, 0, 16711680, hitCount + " " + TextResources.getText(56), GameScreen.screenWidth, 47, Graphics.TOP | Graphics.RIGHT);
		}
	}
	
	/**
	 * Restores each map unit's name, animation source, frame, flip and facing, and places every
	 * unit at the saved origin. It then refills HP and clears statuses, reloads the map snapshot
	 * and restores the music.
	 */
	@Override
	public final void hide()
	{
		long startTime = System.currentTimeMillis();
		GameScreen.loadTip();
		GraphicsUtil.wipeOut(GameScreen.graphics, GameScreen.instance);
		super.hide();
		GameScreen.showProgress(10);
		for (int i = 0; i < party.length; ++i)
		{
			Character hero = MapScreen.instance.units[i];
			// Clears any queued battle animations before playForced replays the saved one.
			hero.queue.removeAllElements();
			hero.setName(savedNames[i]);
			hero.loadSource();
			hero.x = origin[0];
			hero.y = origin[1];
			hero.playForced(savedAnimIds[i], savedFrames[i], -1, savedFlipped[i], true);
			hero.setFacing(originSide);
			// Death is checked before resetToMax, so a fallen hero returns to the map with 1 HP
			// instead of full HP.
			boolean fallen = hero.isDead();
			hero.resetToMax();
			hero.clearStatus();
			// Detaches the hero from the battle draw list, which was linked through these fields.
			hero.prev = null;
			hero.next = null;
			hero.icon = null;
			if (fallen)
			{
				hero.setHp(1);
			}
		}
		GameScreen.showProgress(20);
		party = null;
		enemies = null;
		GameScreen.showProgress(30);
		TileMap stage = MapScreen.instance.board;
		stage.loadState(MapScreen.instance.findSnapshot(stage.mapId));
		GameScreen.showProgress(40);
		stage.resetAll();
		GameScreen.showProgress(50);
		stage.restartAnimations();
		GameScreen.showProgress(100);
		GraphicsUtil.sleep(startTime + 2000L - System.currentTimeMillis());
		GameData.playMusic(savedMusic, -1, GameData.musicVolumeIndex);
		GraphicsUtil.wipeIn(GameScreen.graphics, MapScreen.instance, GameScreen.instance);
		GameScreen.tip = null;
	}
	
	/**
	 * Runs one step of the battle and returns true once it has ended. Victory pays out rewards,
	 * defeat goes to onPartyDefeated, and a pending escape rolls its chance. Otherwise the next
	 * living actor in turnOrder takes one full turn.
	 */
	@Override
	public final boolean update()
	{
		// Clears the combo count from the last action and forces a panel refresh.
		hitCount = 0;
		needsRedraw = true;
		boolean ended = false;
		if (allDefeated(enemies))
		{
			statusText = TextResources.getText(155);
			phase = 1;
			for (int i = 0; i < party.length; ++i)
			{
				party[i].restart(9, 0, true);
			}
			// Waits for every hero's animation 9 to finish before the reward messages.
			waitForActors(party);
			short[][] table = GameData.loadSkills();
			int baseExp = 0;
			for (int i = 0; i < enemies.length; ++i)
			{
				baseExp += enemies[i].exp;
			}
			int enemyLevel = Character.averageLevel(enemies);
			int heroLevel = Character.averageLevel(party);
			if (enemyLevel - 5 > heroLevel)
			{
				baseExp <<= 1;
			}
			else
			{
				// The same scaling as calcSkillPointReward. A sum of 40 with equal levels stays
				// 40, and is then halved to 20 unless doubleGold is set.
				baseExp = baseExp + (enemyLevel - heroLevel) * baseExp / 5;
			}
			// Level scaling matches calcSkillPointReward. The result is halved unless
			// PurchaseScreen.doubleGold is set.
			int gain = Math.max(0, PurchaseScreen.doubleGold ? baseExp : baseExp / 2);
			new MessageBox(TextResources.getText(159) + gain, 2000L).run();
			for (int i = 0; i < party.length; ++i)
			{
				Character hero = party[i];
				if (!hero.isDead())
				{
					hero.experience += gain;
					// A large gain can level a hero several times. Each level keeps the leftover
					// experience and shows its own message, plus one for a learned skill.
					while (hero.experience >= hero.xpThreshold)
					{
						hero.experience -= hero.xpThreshold;
						// The skill row is chosen by hero.tag. A missing skill table passes null.
						Skill learned = hero.levelUp(table == null ? null : table[hero.tag]);
						new MessageBox(hero.displayName + TextResources.getText(160) + hero.getLevel() + TextResources.getText(162), 2000L).run();
						if (learned != null)
						{
							new MessageBox(hero.displayName + TextResources.getText(161) + learned.getTitle(), 2000L).run();
						}
					}
				}
			}
			gain = calcSkillPointReward();
			new MessageBox(TextResources.getText(163) + gain, 2000L).run();
			// Only living heroes receive this second reward.
			for (int i = 0; i < party.length; ++i)
			{
				Character hero = party[i];
				if (!hero.isDead())
				{
					hero.addExperience(gain);
				}
			}
			// This amount goes to MapScreen.addCoins once, not per hero.
			gain = calcCoinReward();
			new MessageBox(TextResources.getText(164) + gain, 2000L).run();
			MapScreen.instance.addCoins(gain);
			// Each item is announced before it is added. A negative addItem result is an error
			// code, shown by name.
			Item[] loot = rollLoot();
			if (loot != null)
			{
				for (int i = 0; i < loot.length; ++i)
				{
					Item item = loot[i];
					String name = item.getTitle();
					if (item.typeCode == 9)
					{
						name = item.toString();
					}
					new MessageBox(TextResources.getText(165) + name, 2000L).run();
					int error = MapScreen.instance.addItem(item, 1);
					if (error < 0)
					{
						new MessageBox(MapScreen.errorName(error), 2000L).run();
					}
				}
			}
			ended = true;
		}
		else if (allDefeated(party))
		{
			ended = onPartyDefeated();
		}
		else if (escapePending)
		{
			escapePending = false;
			int enemyLevel = Character.averageLevel(enemies);
			int heroLevel = Character.averageLevel(party);
			// Each level of difference moves the chance by 5 / 100 through integer division.
			// Heroes at 10 against enemies at 6 give 20 / 100 = 0, so 50. Heroes at 30 against
			// enemies at 5 give 125 / 100 = 1, so 49.
			int successChance = 50 - (heroLevel - enemyLevel) * 5 / 100;
			if (GraphicsUtil.randomBelow(100) <= successChance)
			{
				phase = 3;
				new MessageBox(TextResources.getText(153), 2000L).run();
				ended = true;
			}
			else
			{
				new MessageBox(TextResources.getText(154), 2000L).run();
				ended = false;
			}
		}
		if (!ended)
		{
			// Moves to the next living actor, wrapping around the round.
			activeIndex = nextAliveIndex(turnOrder, activeIndex, false);
			if (activeIndex != -1 && activeIndex < turnOrder.length)
			{
				needsRedraw = true;
				Character actor = turnOrder[activeIndex];
				if (actor.kind == 3)
				{
					EnemyUnit enemy = (EnemyUnit)actor;
					statusText = enemy.displayName;
					if (!runStatusEffect(enemy))
					{
						int move = -1;
						if (enemy.skills.size() > 0)
						{
							move = GraphicsUtil.randomBelow(enemy.skills.size());
						}
						// A random skill is tried only when the enemy has skills, the roll is
						// under 60 and the statusType bit with value 2 is clear. Otherwise it
						// makes a plain attack on a random living hero.
						if (move < 0 || GraphicsUtil.randomBelow(100) >= 60 || (enemy.statusType & 2) != 0)
						{
							enemyAttack(enemy, pickRandomAlive(party), false);
						}
						else
						{
							Skill skill = null;
							if (move >= 0 && move < enemy.skills.size() && enemy.skills.size() != 0)
							{
								// skillUses runs in parallel with skills and holds the remaining uses
								// of each. A skill is removed from both Vectors together when its
								// uses run out, so indexes stay aligned.
								int count = ((Integer)enemy.skillUses.elementAt(move)).intValue();
								skill = (Skill)enemy.skills.elementAt(move);
								--count;
								if (count <= 0)
								{
									if (move >= 0 && move < enemy.skills.size())
									{
										enemy.skills.removeElementAt(move);
										enemy.skillUses.removeElementAt(move);
									}
								}
								else
								{
									enemy.skillUses.setElementAt(new Integer(count), move);
								}
							}
							// Target type 1 aims at the party and any other type at the enemies'
							// own side. Targets are picked at random, up to the skill's
							// targetCount.
							Character[] targets = chooseRandom(skill.getTargetType() == 1 ? party : enemies, skill.template.targetCount);
							if (enemy != null && targets != null && targets.length != 0 && skill != null)
							{
								statusText = skill.getTitle();
								if (enemy.hasAnim(4))
								{
									enemy.restart(4, 0, true);
								}
								else
								{
									enemy.restart(1, 0, true);
								}
								waitForUnit(enemy);
								enemy.playAnim(0);
								renderFrame();
								performSkill(enemy, skill, targets);
								renderFrame();
								statusText = null;
							}
						}
					}
					// The same end-of-turn sequence as a hero's: effects finish, statuses and
					// buffs tick down, and a status kill hides the enemy.
					waitForEffects();
					enemy.tickStatus();
					enemy.tickBuffs();
					if (enemy.isDead())
					{
						enemy.playAnim(-1);
					}
					statusText = null;
				}
				else
				{
					runUnitCommand(actor);
				}
				// After the last slot has acted, the order is rebuilt from current speeds. The
				// next nextAliveIndex call wraps to index 0 of the new order.
				if (activeIndex == turnOrder.length - 1)
				{
					buildActorOrder();
				}
			}
		}
		return ended;
	}
	
	/**
	 * Static field initializers run in textual order before this block, so heroX, baseY and
	 * heroRowSpacing are already set here. All positions are fixed from the screen size when the
	 * class first loads. For 240x320, heroes stand at (168,138), (192,188) and (168,238), with the
	 * middle hero stepped forward by a tenth of the width.
	 */
	static
	{
		int[] firstRow = new int[2];
		firstRow[0] = heroX;
		firstRow[1] = baseY;
		
		int[] secondRow = new int[2];
		secondRow[0] = heroX + GameScreen.screenWidth / 10;
		secondRow[1] = baseY + heroRowSpacing;
		
		int[] thirdRow = new int[2];
		thirdRow[0] = heroX;
		thirdRow[1] = baseY + heroRowSpacing * 2;
		
		heroPositions = new int[][] { firstRow, secondRow, thirdRow };
		// Enemies stand in a zigzag of four slots starting at baseY. On 240x320, enemyX is 96 and
		// the spacing is 100 / 3 = 33, giving (48,138), (96,171), (48,204) and (96,237).
		enemyX = (GameScreen.screenWidth << 1) / 5;
		topY = baseY;
		enemyRowSpacing = (GameScreen.screenHeight - baseY - 82) / 3;
		int[] slot1 = new int[2];
		slot1[0] = enemyX - GameScreen.screenWidth / 5;
		slot1[1] = topY;
		
		int[] slot2 = new int[2];
		slot2[0] = enemyX;
		slot2[1] = topY + enemyRowSpacing;
		
		int[] slot3 = new int[2];
		slot3[0] = enemyX - GameScreen.screenWidth / 5;
		slot3[1] = topY + enemyRowSpacing * 2;
		
		int[] slot4 = new int[2];
		slot4[0] = enemyX;
		slot4[1] = topY + enemyRowSpacing * 3;
		
		// placeEnemies indexes this table by enemy position, so a battle holds at most four
		// enemies. heroPositions likewise limits the party to three.
		enemyPositions = new int[][] { slot1, slot2, slot3, slot4 };
		// The item ids offered by the shop command.
		shopItemIds = new int[] {
				3, 4, 5, 7, 11, 12, 13, 15, 17, 19, 20, 21, 22, 23
		};
		panelColors = new int[] { 8025733, 8025733, 8025733 };
		// Wheel order, matched by index to the icons i0 to i5 loaded in loadAssets.
		menuLabels = new String[] {
				TextResources.getText(148), TextResources.getText(141), TextResources.getText(149),
				TextResources.getText(150), TextResources.getText(151), TextResources.getText(38)
		};
	}
}
