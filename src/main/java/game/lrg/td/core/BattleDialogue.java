/*
 * Plays a scripted conversation before a battle: the constructor picks one of eighteen scenes by
 * index, splits each coded line into a speaker code, a portrait pose and wrapped text, and loads
 * the level's map tiles and the portrait animations that scene needs. Each frame the caller runs
 * update, which reads the touch state from GameCanvas and advances at most one line per press, and
 * draw, which paints the map, the background animation and the current speaker while stepping
 * slideOffset toward zero. The two calls share slideOffset: update accepts a new line only once
 * draw has brought it to zero. When the lines run out, or on a tap in the top-right corner,
 * GameCanvas fades to state 12 after a boss intro or to state 5 otherwise, and dispose then
 * releases the images.
 */
package game.lrg.td.core;

import engine.graphics.Animation;
import engine.platform.GameImage;
import engine.platform.Painter;
import engine.platform.TextRenderer;
import java.util.Vector;

/**
 * Holds one scene's parsed lines and its slide and touch state; draw and update read layoutCodes
 * and dialogueLines, so the scene index must be one of 0 through 17, the only values for which the
 * constructor fills them.
 */
public final class BattleDialogue
{
	/**
	 * One-shot flag read when the dialogue ends or is skipped: if set, update clears it and fades
	 * to state 12 instead of state 5.
	 */
	public static boolean bossIntro = false;
	/** The dialogue scene that a boss intro reopens instead of the level's own. */
	public static int lastScene = 0;
	public static byte marker = 0;
	/**
	 * Four map tiles that draw lays out as a two-by-two grid behind the dialogue.
	 */
	GameImage[] mapImages = new GameImage[4];
	GameImage[] extraMapImages = new GameImage[5];
	/**
	 * Horizontal offset in design pixels of the current portrait and text from their resting
	 * place; 570 starts a slide-in, and draw lowers it by 50 per frame until it reaches 0.
	 */
	public int slideOffset = 570;
	/**
	 * Index of the line on screen, into dialogueLines, layoutCodes and portraitIds alike; a byte
	 * is enough since the longest scene has 25 lines.
	 */
	public byte lineIndex = 0;
	byte sceneId = 0;
	/**
	 * Set once the current press has acted, so holding a finger down advances only one line; reset
	 * when the press ends.
	 */
	public boolean tapConsumed = false;
	/**
	 * True after the first touch event of the current press has been copied into touchPoint, so
	 * later events of that press do not replace it.
	 */
	public boolean touchStarted = false;
	/**
	 * Set when the last line has been passed; update then does nothing and drawSpeaker pins
	 * slideOffset at 0 while the fade runs.
	 */
	public boolean finished = false;
	/**
	 * Position of the current press: element 0 is compared with screen x and element 1 with screen
	 * y in the skip-corner test.
	 */
	public long[] touchPoint = new long[3];
	GameCanvas game;
	int designWidth;
	int designHeight;
	Animation background;
	Animation leftPortrait;
	Animation rightPortrait;
	/**
	 * Wrapped text rows per line, as returned by TextRenderer.wrapText.
	 */
	String[][] dialogueLines;
	/**
	 * Speaker code per line, the first two digits of each source line; draw maps it to a side, and
	 * a change from one line to the next restarts the slide.
	 */
	public int[] layoutCodes;
	/**
	 * Pose per line, the third and fourth digits, passed to setAction on the portrait being drawn.
	 */
	int[] portraitIds;
	/**
	 * Builds scene index for the level in GameCanvas.selectedLevel: loads the background animation
	 * and four map tiles, then the portraits and lines of that scene, ending with slideOffset at
	 * 570 so the first speaker slides in.
	 */
	public BattleDialogue(final GameCanvas game, final int index)
	{
		this.game = game;
		slideOffset = 570;
		// The cast keeps the low byte; update compares sceneId with 16 to trigger a sound in that
		// scene.
		sceneId = (byte) index;
		designWidth = GameCanvas.designWidth;
		designHeight = GameCanvas.designHeight;
		background = new Animation(this.game.menuArchive, (short) 44);
		int mapIndex;
		// Level 14 shares the map images of level 13.
		if (GameCanvas.selectedLevel == 14)
		{
			mapIndex = 13;
		}
		else
		{
			mapIndex = GameCanvas.selectedLevel;
		}
		// Tiles are loaded by name from the level number plus a suffix; draw skips any slot that
		// comes back null.
		mapImages[0] = GameImage.load("battleMap" + mapIndex + "-5");
		mapImages[1] = GameImage.load("battleMap" + mapIndex + "-6");
		mapImages[2] = GameImage.load("battleMap" + mapIndex + "-9");
		mapImages[3] = GameImage.load("battleMap" + mapIndex + "-10");
		// Each line starts with a 2-digit speaker code and a 2-digit portrait frame, followed by the text.
		switch (index)
		{
			case 0:
				{
					if (leftPortrait == null)
					{
						leftPortrait = new Animation(this.game.menuArchive, (short) 16);
					}
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 17);
					}
					String[] lines =
					{
						 "0100你们听好，传令给所有的将士，信长借拯救天下之名作恶多端，其所作所为天下不容，现在我明智光秀要替天行道。", 
						 "0100大家听着，敌在本能寺。", 
						 "9901喔！！！！", 
						 "0000可恶的光秀……", 
						 "0100此战绝非出自我光秀之私心，为了天下，取下信长的首级才算是替天行道。", 
						 "0000是吗？光秀。", 
						 "0000哈哈哈哈，光秀，我是不会死的。", 
						 "0100问答无用，进攻！！！" 
					};
					// Parsing example: "0302呵呵…" gives layoutCode 3, portraitId 2 and the text
					// from index 4 on; Integer.valueOf throws NumberFormatException if the first
					// four characters are not digits.
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[lines.length];
					for (int i = 0; i < lines.length; i++)
					{
						// wrapText is given a limit of 530, and drawSpeaker prints the resulting
						// rows 30 pixels apart.
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 1:
				{
					if (leftPortrait == null)
					{
						leftPortrait = new Animation(this.game.menuArchive, (short) 18);
					}
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 19);
					}
					String[] lines =
					{
						 "0201主公！明智光秀的军队又开始进攻了。", 
						 "0000哼！可恶的光秀！", 
						 "0000看来他是不取我的人头不死心。", 
						 "0000兰丸！", 
						 "0201在！", 
						 "0000你也跟我一起抵抗叛徒光秀的进攻。", 
						 "0201遵命！", 
						 "0100没想到信长的抵抗那么顽强……", 
						 "0100众将士！这次一定要把信长的人头取下来，跟我杀！" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 2:
				{
					if (leftPortrait == null)
					{
						leftPortrait = new Animation(this.game.menuArchive, (short) 20);
					}
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 21);
					}
					String[] lines =
					{
						 "0100为什么！为什么！为什么！！！连续两次都攻不下本能寺！？", 
						 "0100难道上天庇佑着那杀人如麻的大魔头么！！", 
						 "9901主公，军医说你受了伤，不好大声的吼叫。", 
						 "0100唔…可恶……", 
						 "0302呵呵，光秀哦。让我来协助你吧。", 
						 "0100……", 
						 "0302别一副信不过我的样子。", 
						 "0302光我一个当然不行了。我来之前已经向各地的大名写信。", 
						 "0302他们很快就会派兵来围剿信长。", 
						 "0100就信长这些数量的敌人，我们就可以打垮他们。", 
						 "0100传令！立刻进攻！", 
						 "0401看来光秀又要开始进攻了！", 
						 "0000阿浓？？我还以为你跑了呢！", 
						 "0401这么热闹的场面，怎么能跑。", 
						 "0401我也打算参加呢。", 
						 "0000哼！随你便吧。" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 3:
				{
					// Every speaker code in this scene is one that draw puts on the right, so only
					// the right portrait is loaded; scenes 4 and 6 to 12 follow the same rule.
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 22);
					}
					String[] lines =
					{
						 "0100援军……还没到么。", 
						 "0302呵呵，光秀哦。昨天不是说不需要的么。", 
						 "9901你居然这让跟我们主公说话！", 
						 "0302大胆！你居然敢这样跟将军说话！", 
						 "0100退下。现在不要争吵了。最重要的是援军。", 
						 "0302呵呵呵~你放心吧。很快就会到来的了。", 
						 "9901报！看到了一队人马往这边进军！", 
						 "0302你看，这么快就……", 
						 "9901是千城葫芦的马印！是羽柴秀吉的军队！", 
						 "0100什……！", 
						 "0302什么！！", 
						 "0100居然那么快就回来了！！？？", 
						 "0302（看来情况不妙……还是先逃命吧……）", 
						 "0302我突然间肚子疼，想去厕所。", 
						 "9901……", 
						 "0503谁是大将，告诉他我杂贺孙市带着杂贺众来讨伐信长了。", 
						 "0302我就是。壮士，来得好！", 
						 "0100……"
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 4:
				{
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 23);
					}
					String[] lines =
					{
						 "0302冲呀！上呀！", 
						 "0302打倒信长！", 
						 "0302杂贺众也好，杂牌军也好给我上！！把信长给剁了！！", 
						 "9901主公……这……", 
						 "0100……" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 5:
				{
					if (leftPortrait == null)
					{
						leftPortrait = new Animation(this.game.menuArchive, (short) 24);
					}
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 25);
					}
					String[] lines =
					{
						 "0100义昭公，你喊来的援军在哪里？？", 
						 "0100难道只有杂贺众么？", 
						 "0302可能……他们都比较偏远，所以来的时候会", 
						 "9901报！德川家康带着大军直奔本能寺！", 
						 "0302（这……这这可怎么办……德川家康可是信长的盟友）", 
						 "0302（这仗没法打了……）", 
						 "0100义昭公……", 
						 "0302是……（吞口水）", 
						 "0100你是在太了不起了！居然把家康拉到我们这边来！", 
						 "0302啊……？", 
						 "0100你看！他们已经排好阵，准备进攻信长了！", 
						 "0603（这是能击败信长，千载难逢的好机会！）", 
						 "0603全军听令！跟我杀！给他们看看三河武士的厉害！", 
						 "0000哼，光秀之后连家康也背叛我了！", 
						 "0701主公放心，让猴子我把他们都打飞了。" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 6:
				{
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 26);
					}
					String[] lines =
					{
						 "0302光秀，你也太不中用了吧。", 
						 "0302加上杂贺众和家康的军队，都灭不了信长。", 
						 "0100那你去灭了他看看！", 
						 "0302哎呀？你居然这样跟将军说话！", 
						 "0100（哼，懒得理你。）", 
						 "9901报！柴田胜家带着北陆的大军来支援了。", 
						 "0100什么！！鬼柴田也来了！？", 
						 "0603明智大人，请不要担心。我的猛将本多忠胜他已经摩拳擦掌，准备出阵了。", 
						 "0603就让他来取信长的首级吧。" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 7:
				{
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 27);
					}
					String[] lines =
					{
						 "0100现在第几天了……打得时间都忘掉了……", 
						 "0301唔……再这样耗下去也不是办法……不如……", 
						 "0602两位不用担心，我来之前已经向北条和真田家要了援军。", 
						 "0602刚刚传令兵说，北条家的援军已经到了。", 
						 "0301那太好了！！家康大人果然想的周全。", 
						 "0301不像某些人……", 
						 "0100（哼……）", 
						 "0301那援军的大将在哪里？", 
						 "0803……在这里", 
						 "0301鬼呀----！！", 
						 "0803……真是个失礼的家伙。" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 8:
				{
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 28);
					}
					String[] lines =
					{
						 "0903真田幸村，奉父亲之命来参战。", 
						 "0301喂喂喂，家康大人。", 
						 "0301真田家也太不给面子了吧。就派个小孩来增援。", 
						 "0903你说什么！！", 
						 "0301这可不是小孩来的地方。", 
						 "0301去去去，到一边去。", 
						 "0602（真是个笨蛋。）义昭大人，且慢。", 
						 "0602他的父亲是我见过最强的谋将。派他来一定有他的原因。", 
						 "0602我们就姑且看一下他的实力吧。", 
						 "0100别让信长他们有休息的时间，我们赶快进攻吧。" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 9:
				{
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 29);
					}
					String[] lines =
					{
						 "0100都是你太小看真田幸村，让他跑了。", 
						 "0302……谁知道那个小子那么能打，不走也走了，抱怨也没有用。", 
						 "0100你！", 
						 "0603好了，两位不要吵了。", 
						 "9901报！九州的岛津和立花军都来助阵了。", 
						 "0100太好了！他们两个都是名震关西的刚勇之将。", 
						 "1004正合我意。我想会会他们很久了，先让我跟他们交手看看。", 
						 "0603等等忠胜！", 
						 "0603自己人不能先打起来。", 
						 "1004主公，我的武者之血已经沸腾了。", 
						 "0603忠…忠胜，等等！", 
						 "0100……" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 10:
				{
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 30);
					}
					String[] lines =
					{
						 "1102越后之龙的传人，上杉景胜登场！！", 
						 "1102我带着仁义之师，来讨伐万恶的魔王信长！", 
						 "0301越后之龙果然是威风凛凛。", 
						 "0100那太感谢上杉家出手相助。", 
						 "1102闭嘴！", 
						 "0100啊？", 
						 "1102你作为家臣，不忠不义。我讨伐完魔王后就送你这叛臣去见阎王。", 
						 "1102这才不辱毘沙门天之名。", 
						 "0100（有这种同伴……真的没问题么？", 
						 "1102兼续！出兵！", 
						 "1203遵命！" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 11:
				{
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 31);
					}
					String[] lines =
					{
						 "0301到底是什么回事！！？？", 
						 "0301有如此精锐的大军却打不到信长！！！", 
						 "0301光秀，都是因为你这个笨蛋指挥不力！！", 
						 "0100什么！你啥事情都不做就指手画脚的！", 
						 "0100还好意思说我。", 
						 "0301你对身为将军的我这样说话，你要造反不成了！", 
						 "0100废话！我现在就是在造反！！", 
						 "1302哈哈哈哈哈哈~~", 
						 "0301是谁在耻笑明智光秀？", 
						 "0100你！", 
						 "1302现在不是内讧的时候。", 
						 "1302我叫伊达政宗，带来了精良的铁炮和骑兵队，要把信长他们打成马蜂窝。", 
						 "0100好家伙！！", 
						 "0100我们整顿过后赶快开始攻击。" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 12:
				{
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 32);
					}
					String[] lines =
					{
						 "1401你们的头领在么？", 
						 "1401就说百地三太夫带着伊贺众的精英来投。", 
						 "0100不可能……", 
						 "0100百地三太夫和伊贺众几年前已经被信长灭了。", 
						 "0100你到底是人还是鬼？", 
						 "1401我们是人是鬼没关系。", 
						 "1401最重要的就是我们都有同一个希望。", 
						 "1401就是要信长死。", 
						 "0100（太可怕了。让人毛骨悚然……）" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 13:
				{
					// Every speaker code here, 0 or 4, is drawn on the left, so only the left
					// portrait is loaded.
					if (leftPortrait == null)
					{
						leftPortrait = new Animation(this.game.menuArchive, (short) 33);
					}
					String[] lines =
					{
						 "0000那就是光秀的大军么？", 
						 "0000一望无际呢。", 
						 "0401看样子今晚会发动夜袭。", 
						 "0000不，他马上就会攻过来。", 
						 "0000他等不及了。", 
						 "0401呵呵呵，你还真是了解他。", 
						 "0000阿浓，你告诉我。", 
						 "0000为什么光秀和家康都背叛我。", 
						 "0401那就因为他们嫉妒你。", 
						 "0401嫉妒主公你的一切。", 
						 "0000你还真会说话。" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 14:
				{
					// Scenes 14 to 17 load the same two portrait entries, 34 and 35, and differ
					// only in their lines.
					if (leftPortrait == null)
					{
						leftPortrait = new Animation(this.game.menuArchive, (short) 34);
					}
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 35);
					}
					String[] lines =
					{
						 "0100发射火箭！", 
						 "0100大炮队准备！", 
						 "0100发炮！", 
						 "1403明智大人，我们的密探已经潜入了本能寺放火了。", 
						 "1403信长已经无路可逃了！", 
						 "0302呵呵呵~~~，信长终于要死在这里了。", 
						 "0302这次真的可以报大仇了~", 
						 "9901报告！信长带着全军杀出来了！", 
						 "0000光秀、家康！我们就在这里决一胜负！" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 15:
				{
					if (leftPortrait == null)
					{
						leftPortrait = new Animation(this.game.menuArchive, (short) 34);
					}
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 35);
					}
					String[] lines =
					{
						 "0000光秀！！家康！！哪里跑！！", 
						 "0100撤……！！快撤！！", 
						 "1005主公快跑！由我忠胜来殿后！", 
						 "0604忠胜！靠你了！", 
						 "0201主公，本多忠胜是天下无双的勇将，我看追不上家康了。", 
						 "0000可恶！便宜了那两个家伙。", 
						 "0402能顺利突围已经很不错了。", 
						 "0000哼！走吧，回到安土城去。起兵讨伐家康和光秀。" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 16:
				{
					if (leftPortrait == null)
					{
						leftPortrait = new Animation(this.game.menuArchive, (short) 34);
					}
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 35);
					}
					String[] lines =
					{
						 "0000光秀！！家康！！哪里跑！！", 
						 "0100撤……！！快撤！！", 
						 "0703喽啰们，把叛徒给抓起来！", 
						 "0100可恶！有伏兵！！", 
						 "0703看来你的死期到了。哈哈哈。", 
						 "0100栽在你这猴子的手上，真不甘心。", 
						 "0000猴子！干得好，剩下就是家康了！", 
						 "1005主公快跑！由我忠胜来殿后！", 
						 "0604忠胜！靠你了！", 
						 "0201主公，本多忠胜是天下无双的勇将，我看追不上家康了。", 
						 "0000可恶！便宜了那只狐狸。", 
						 "0402能顺利突围已经很不错了。", 
						 "0000哼！走吧，回到安土城去。起兵讨伐家康。", 
						 "0703……", 
						 "0000猴子，你怎么了？", 
						 "0703主公……我们不回安土城。", 
						 "0000什么！？唔……你…你也背叛我了！", 
						 "0703主公先去一步吧。统一天下的大业就交给我好了。" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
			case 17:
				{
					if (leftPortrait == null)
					{
						leftPortrait = new Animation(this.game.menuArchive, (short) 34);
					}
					if (rightPortrait == null)
					{
						rightPortrait = new Animation(this.game.menuArchive, (short) 35);
					}
					String[] lines =
					{
						 "0000光秀！！家康！！哪里跑！！", 
						 "0100撤……！！快撤！！", 
						 "0703喽啰们，把叛徒给抓起来！", 
						 "0100可恶！有伏兵！！", 
						 "0703看来你的死期到了。哈哈哈。", 
						 "0100栽在你这猴子的手上，真不甘心。", 
						 "0000猴子！干得好，剩下就是家康了！", 
						 "1005主公快跑！由我忠胜来殿后！", 
						 "1605来吧，忠胜兄，让我看看你有多厉害。", 
						 "0604遭了！忠胜被缠住了……", 
						 "1504家康，你就乖乖的束手就擒吧。看枪！", 
						 "0604唔……想不到要死在这里……", 
						 "1403信长！纳命来！！", 
						 "0000阴魂不散的家伙！权六！", 
						 "1706看我把你劈成两段！！", 
						 "1403唔……", 
						 "0201主公，我们已经把叛徒一网打进了。", 
						 "0000还没有。还有漏网之鱼呢。", 
						 "0302（妈……妈呀！难道他发现我了？？看来死定了……）", 
						 "0000关东的北条家和九州的岛津家。不消灭他们的话，想打倒我的人还是会出现。", 
						 "0000哼！走吧，回到安土城去。起兵讨伐他们。", 
						 "9901是！", 
						 "0302（呼……吓死我了。）", 
						 "0302（虽然逃过了一劫，但是这种被遗忘的唏嘘感，真叫人伤心呀……）", 
						 "0302（信长你给我走着瞧！我一定会回来的！！！唔……还是先去找容身之地吧。）" 
					};
					dialogueLines = new String[lines.length][];
					layoutCodes = new int[lines.length];
					portraitIds = new int[layoutCodes.length];
					for (int i = 0; i < lines.length; i++)
					{
						dialogueLines[i] = TextRenderer.wrapText(lines[i].substring(4), 530);
						layoutCodes[i] = Integer.valueOf(lines[i].substring(0, 2));
						portraitIds[i] = Integer.valueOf(lines[i].substring(2, 4));
					}
					break;
				}
		}
	}
	/**
	 * Draws one portrait and its text rows, offset by slideOffset: a right-side portrait starts
	 * 570 to the left of centre, a left-side one 570 to the right, and both end at centre. If
	 * isRight is true but no right portrait is loaded, the left branch runs and draws the left
	 * portrait and its text instead.
	 */
	private void drawSpeaker(final Painter painter, final int poseIndex, final boolean isRight)
	{
		int i = 0;
		// Once finished, the portrait stays at rest for the frames drawn during the fade.
		if (finished)
		{
			slideOffset = 0;
		}
		if (isRight && rightPortrait != null)
		{
			rightPortrait.setAction(poseIndex);
			// The right portrait and its text both subtract slideOffset, so they move right as
			// draw lowers it; the text starts 390 left of centre and 120 below it.
			rightPortrait.draw(painter, designWidth / 2 - slideOffset, designHeight / 2, false, null);
			if (dialogueLines != null)
			{
				while (i < dialogueLines[lineIndex].length)
				{
					TextRenderer.drawText(painter, dialogueLines[lineIndex][i], designWidth / 2 - 390 - slideOffset, designHeight / 2 + 120 + i * 30, -16777216);
					i++;
				}
			}
		}
		else if (this.leftPortrait != null)
		{
			this.leftPortrait.setAction(poseIndex);
			// The left portrait adds slideOffset and moves left as it shrinks; its text starts 140
			// left of centre, so the two sides place text differently.
			this.leftPortrait.draw(painter, slideOffset + designWidth / 2, designHeight / 2, false, null);
			if (dialogueLines != null)
			{
				while (i < dialogueLines[lineIndex].length)
				{
					TextRenderer.drawText(painter, dialogueLines[lineIndex][i], designWidth / 2 - 140 + slideOffset, designHeight / 2 + 120 + i * 30, -16777216);
					i++;
				}
			}
		}
	}
	/**
	 * Polls touch once per frame and turns a press into one of two actions: a press inside the
	 * top-right corner skips to the fade, and any other press advances one line. The corner runs
	 * from 140 scaled pixels left of the right edge to that edge, and from viewOffsetY down 80
	 * scaled pixels, with all bounds exclusive.
	 */
	public final void update()
	{
		if (!finished)
		{
			boolean isReady = game.isTouchPressed();
			Vector messages = game.getTouchEvents();
			// With no press, the per-press flags are reset and queued events are dropped, so the
			// next press starts fresh from its own first event.
			if (!isReady)
			{
				touchStarted = false;
				tapConsumed = false;
				if (messages != null && messages.size() != 0)
				{
					game.clearTouchEvents();
					messages.removeAllElements();
				}
			}
			else
			{
				// Only the first event of a press is kept, so the skip test uses where the finger
				// landed, not where it moved.
				if (!touchStarted && messages != null && messages.size() > 0)
				{
					touchStarted = true;
					touchPoint = (long[]) messages.elementAt(0);
				}
				// A tap in the top-right corner skips the rest of the dialogue.
				if (tapConsumed || touchPoint[0] <= GameCanvas.viewOffsetX + GameCanvas.screenWidth - 140.0F * GameCanvas.scaleX || touchPoint[0] >= GameCanvas.viewOffsetX + GameCanvas.screenWidth || touchPoint[1] <= GameCanvas.viewOffsetY || touchPoint[1] >= GameCanvas.viewOffsetY + 80.0F * GameCanvas.scaleY)
				{
					// A press that arrives while draw is still sliding is not consumed: if the
					// finger stays down until slideOffset reaches 0, that same press then advances
					// the line.
					if (tapConsumed || slideOffset != 0)
					{
						return;
					}
					tapConsumed = true;
					// Incremented before the end check, so lineIndex briefly equals the line count
					// and is clamped back below.
					lineIndex++;
					if (sceneId == 16 && lineIndex == 16)
					{
						GameCanvas.soundPlayer.play(1);
					}
					// A new speaker code restarts the slide at 570, while consecutive lines by the
					// same code swap text in place. Example: scene 0 going from "0100…" to "9901…"
					// changes code 1 to 99 and slides again.
					if (lineIndex < layoutCodes.length && layoutCodes[lineIndex - 1] != layoutCodes[lineIndex])
					{
						slideOffset = 570;
					}
					// Past the last line: lineIndex is put back to the last index so draw still
					// has a valid line during the fade, and finished stops further updates.
					if (lineIndex > dialogueLines.length - 1)
					{
						lineIndex = (byte) (dialogueLines.length - 1);
						finished = true;
						if (bossIntro)
						{
							bossIntro = false;
							GameCanvas.fadeToState(12);
						}
						else
						{
							GameCanvas.fadeToState(5);
						}
					}
				}
				else
				{
					// The skip path marks the press consumed but leaves finished false, so update
					// keeps running until the fade changes state.
					tapConsumed = true;
					if (bossIntro)
					{
						bossIntro = false;
						GameCanvas.fadeToState(12);
					}
					else
					{
						GameCanvas.fadeToState(5);
					}
				}
			}
		}
	}
	/**
	 * Paints a full-screen fill, the map tiles, the background animation at design centre and then
	 * the current speaker; it also advances the slide, so the slide speed is tied to the frame
	 * rate.
	 */
	public final void draw(Painter painter)
	{
		Painter.fillRect(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -16777216);
		if (mapImages[0] != null)
		{
			Painter.drawImage(painter, mapImages[0], 0, GameCanvas.viewOffsetY + 0, 0);
		}
		if (mapImages[1] != null)
		{
			// Tiles are placed by the size of the tile itself, so the grid lines up only if all
			// four tiles share the same width and height.
			Painter.drawImage(painter, mapImages[1], mapImages[1].getWidth(), GameCanvas.viewOffsetY + 0, 0);
		}
		if (mapImages[2] != null)
		{
			Painter.drawImage(painter, mapImages[2], 0, GameCanvas.viewOffsetY + mapImages[2].getHeight(), 0);
		}
		if (mapImages[3] != null)
		{
			Painter.drawImage(painter, mapImages[3], mapImages[3].getWidth(), GameCanvas.viewOffsetY + mapImages[3].getHeight(), 0);
		}
		background.draw(painter, GameCanvas.designWidth / 2, GameCanvas.designHeight / 2, false, null);
		// Slide trace from 570: 520, 470 and so on down to 20, which is below 50 and becomes 0, so
		// a slide takes 11 frames.
		if (slideOffset > 0)
		{
			slideOffset -= 50;
			if (slideOffset < 50)
			{
				slideOffset = 0;
			}
		}
		else
		{
			slideOffset = 0;
		}
		// Codes 0, 2, 4, 7, 15, 16 and 17 draw on the left; 1, 3, 5, 6, 8 to 14 and 99 draw on the
		// right; any other code draws no speaker or text for that line.
		switch (layoutCodes[lineIndex])
		{
			case 0:
				drawSpeaker(painter, portraitIds[lineIndex], false);
				break;
			case 1:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
			case 2:
				drawSpeaker(painter, portraitIds[lineIndex], false);
				break;
			case 3:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
			case 4:
				drawSpeaker(painter, portraitIds[lineIndex], false);
				break;
			case 5:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
			case 6:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
			case 7:
				drawSpeaker(painter, portraitIds[lineIndex], false);
				break;
			case 8:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
			case 9:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
			case 10:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
			case 11:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
			case 12:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
			case 13:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
			case 14:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
			case 15:
				drawSpeaker(painter, portraitIds[lineIndex], false);
				break;
			case 16:
				drawSpeaker(painter, portraitIds[lineIndex], false);
				break;
			case 17:
				drawSpeaker(painter, portraitIds[lineIndex], false);
				break;
			case 99:
				drawSpeaker(painter, portraitIds[lineIndex], true);
				break;
		}
	}
	/**
	 * Releases the portraits and background and recycles the tile bitmaps; after it, mapImages,
	 * dialogueLines and layoutCodes are null, so draw and update must not be called again.
	 */
	public final void dispose()
	{
		int index = 0;
		if (leftPortrait != null)
		{
			leftPortrait.release();
			leftPortrait = null;
		}
		if (rightPortrait != null)
		{
			rightPortrait.release();
			rightPortrait = null;
		}
		if (background != null)
		{
			background.release();
			background = null;
		}
		// Each tile's Android Bitmap is recycled before the wrapper is released, so its memory is
		// freed without waiting for a collection.
		for (int i = 0; i < mapImages.length; i++)
		{
			// A missing tile or a bitmap that is already recycled is skipped and its slot is left
			// as is.
			if (mapImages[i] != null && !mapImages[i].getBitmap().isRecycled())
			{
				mapImages[i].getBitmap().recycle();
				mapImages[i].release();
				mapImages[i] = null;
			}
		}
		// The array itself is dropped, even if a slot was skipped above.
		mapImages = null;
		while (index < extraMapImages.length)
		{
			if (extraMapImages[index] != null && !extraMapImages[index].getBitmap().isRecycled())
			{
				extraMapImages[index].getBitmap().recycle();
				extraMapImages[index].release();
				extraMapImages[index] = null;
			}
			index++;
		}
		extraMapImages = null;
		dialogueLines = null;
		layoutCodes = null;
		// Requests a garbage collection so the dropped images and animations can be reclaimed
		// before the next screen loads.
		System.gc();
	}
}
