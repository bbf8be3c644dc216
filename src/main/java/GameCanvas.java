/*
 * Runs every screen of an isometric tank game on a fixed 176x220 full-screen canvas: the splash
 * and loading screens, the main menu with its settings, about and help views, the stage briefing,
 * play, win and lose. paint and keyPressed both pick the screen from the same TankWorld flags, so
 * a flag change moves drawing and key handling together. Most screens draw into one shared
 * off-screen image and then copy it to the screen. run does the startup: it shows the canvas,
 * animates the loading counter, builds the TankWorld, loads its UI images and opens the menu. The
 * music setting is read from record 1 of the "GameDB" record store at construction and written
 * back when the main-menu settings view is left.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * True while the briefing screen shows the music settings instead of its three-entry menu.
	 * drawBriefing and handleBriefingKey branch on it, and hideNotify clears it.
	 */
	public boolean inSettings = false;
	/**
	 * run raises this three times: after showing the canvas, after the loading counter ends, and
	 * after the UI images load. drawSplash draws nothing while it is 0.
	 */
	public int loadStage = 0;
	/**
	 * Vertical offset of the help text in pixels. It moves in steps of 100 and stays within
	 * 0..700, and it is not reset when help is left, so reopening help keeps the last position.
	 */
	public int helpScroll;
	/**
	 * Set by showSplash and cleared by enterMenu. While true, paint draws the splash and
	 * keyPressed ignores every key.
	 */
	public boolean showingSplash;
	/**
	 * Static music flag. It is loaded from the record store, changed by the settings views, and
	 * checked before music is started.
	 */
	public static boolean soundOn;
	public Image startBackground;
	public Image loadingImage;
	public Image overlayImage;
	/**
	 * Fixed at 176x220 by the constructor instead of being read from the canvas, so every
	 * hard-coded coordinate below assumes that size.
	 */
	public static int screenWidth, screenHeight, halfWidth, halfHeight;
	public int width;
	public int height;
	/**
	 * Counter for the loading animation in run. It rises by 3 per 20 ms step until it reaches 100
	 * or more, which takes 34 steps (33 steps give 99, the 34th gives 102).
	 */
	public int loadProgress = 0;
	/**
	 * Stays null until run creates it, so code that reaches it before then must not dereference
	 * it; hideNotify and keyReleased test for null.
	 */
	public TankWorld game;
	public TankMidlet midlet;
	public boolean splashShown = false;
	/**
	 * Off-screen image the size of the screen. The menu, splash, briefing and game views draw here
	 * and then copy it to the screen in one call, and it is never cleared between frames.
	 */
	public Image backBuffer = null;
	public Graphics backGraphics = null;
	/**
	 * When 1, the next paint draws the loading frame once and sets it back to 0. It takes priority
	 * over every other screen flag.
	 */
	public int pendingDraw;

	public GameCanvas(TankMidlet midlet) {
		inSettings = false;
		this.midlet = midlet;
		this.pendingDraw = 0;
		setFullScreenMode(true);
		// The screen size is set here, not read from getWidth or getHeight.
		screenWidth = 176;
		screenHeight = 220;
		halfWidth = screenWidth / 2;
		halfHeight = screenHeight / 2;
		width = screenWidth;
		height = screenHeight;
		try {
			// If this load fails, loadingImage stays null.
			loadingImage = Image.createImage("/start/loading.png");
		} catch (Exception e) {
		}

		this.loadImages();
		// Created once with the fixed screen size; backGraphics keeps drawing into this same image
		// for the life of the canvas.
		this.backBuffer = Image.createImage(screenWidth, screenHeight);
		this.backGraphics = this.backBuffer.getGraphics();

		// The first record holds the music setting (1 = on)
		try {
			RecordStore store = RecordStore.openRecordStore("GameDB", true);
			// An empty store gets a single byte of 1, so record id 1 exists for the later
			// setRecord call in handleMenuKey. soundOn is not assigned in this branch and keeps
			// its current value.
			if (store.getNumRecords() <= 0) {
				byte[] data = new byte[1];
				data[0] = 1;
				store.addRecord(data, 0, data.length);
			} else {
				// Only the first byte of record 1 is read; 1 means on and any other value means
				// off.
				soundOn = store.getRecord(1)[0] == 1;
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Loads the splash overlay and the start background. Load errors are swallowed, leaving the
	 * fields unchanged. handleMenuKey sets startBackground to null before starting a game, so each
	 * path back to the menu calls this again before drawMenu needs it.
	 */
	private void loadImages() {
		try {
			this.overlayImage = Image.createImage("/sp.png");
			this.startBackground = Image.createImage("/start/start_bk.png");
			Image.createImage("/start/push.png");
		} catch (Exception e) {
		}

	}

	/**
	 * The order of checks picks the screen. Each flag hides every case below it, so inMainMenu
	 * wins over stageReady and stageCleared wins over gameOver. keyPressed tests the same flags in
	 * the same order, so keep the two in step.
	 */
	public final void paint(Graphics g) {
		// Handled first so the loading frame shows even though the game flags still point at the
		// menu; clearing it lets the next paint return to the normal order.
		if (this.pendingDraw == 1) {
			this.drawSplashLoading(g);
			this.pendingDraw = 0;
		} else if (this.showingSplash) {
			this.drawSplash(g);
		} else if (this.game.inMainMenu) {
			this.drawMenu(g);
		} else if (!this.game.stageReady) {
			this.drawBriefing(g);
		} else if (this.game.stageCleared) {
			this.drawWin(g);
		} else if (this.game.gameOver) {
			this.drawLose(g);
		} else {
			this.drawGame(g);
		}
	}

	/**
	 * Loads the win image into images[16][0] on first use and caches it there. Anchor 3
	 * (HCENTER|VCENTER) centres it on the screen. It draws straight to g, not to the back buffer.
	 */
	private void drawWin(Graphics g) {
		if (this.game.images[16][0] == null) {
			try {
				this.game.images[16][0] = Image.createImage("/win.png");
			} catch (Exception e) {
			}
		}

		g.drawImage(this.game.images[16][0], this.width / 2, this.height / 2, 3);
	}

	/**
	 * Like drawWin, with the game-over image cached in images[16][1].
	 */
	private void drawLose(Graphics g) {
		if (this.game.images[16][1] == null) {
			try {
				this.game.images[16][1] = Image.createImage("/gameover.png");
			} catch (Exception e) {
			}
		}

		g.drawImage(this.game.images[16][1], this.width / 2, this.height / 2, 3);
	}

	/**
	 * Draws the overlay centred at (88,104) into the back buffer and copies the buffer to the
	 * screen. Until run first raises loadStage, nothing is drawn.
	 */
	private void drawSplash(Graphics g) {
		if (this.loadStage != 0) {
			this.backGraphics.drawImage(this.overlayImage, 88, 104, 3);
			g.drawImage(this.backBuffer, 0, 0, 20);
		}
	}

	/**
	 * Draws the view chosen by menuState into the back buffer, then copies the buffer to the
	 * screen. States 1 and 4 draw nothing new, so the previous frame in the buffer is shown again.
	 */
	private void drawMenu(Graphics g) {
		switch (this.game.menuState) {
			case 0:
				this.backGraphics.drawImage(this.startBackground, 0, 0, 20);
				this.backGraphics.setColor(50, 50, 100);
				this.backGraphics.fillRect(110, 41, 42, 64);
				this.backGraphics.setColor(80, 80, 80);
				this.backGraphics.drawRect(108, 39, 46, 68);
				this.backGraphics.drawRect(110, 41, 42, 64);
				this.backGraphics.setColor(150, 150, 150);
				this.backGraphics.drawRect(109, 40, 44, 66);

				// Five entries 10 px apart. The selected entry gets the bar image [11][2] 3 px
				// above it and its image from [11][8+item] instead of [11][3+item]. For example,
				// menuIndex 2 draws the bar at y 67 and images[11][10] at y 70.
				for (int item = 0; item <= 4; ++item) {
					if (this.game.menuIndex == item) {
						this.backGraphics.drawImage(this.game.images[11][2], 132, 47 + 10 * item, 17);
						this.backGraphics.drawImage(this.game.images[11][8 + item], 132, 50 + 10 * item, 17);
					} else {
						this.backGraphics.drawImage(this.game.images[11][3 + item], 132, 50 + 10 * item, 17);
					}
				}
				break;
			case 1:
			case 4:
			default:
				break;
			case 2:
				// Settings view: the chosen value is drawn in white, then the colour switches to
				// grey for the other value.
				this.backGraphics.setColor(0, 0, 0);
				this.backGraphics.fillRect(0, 0, this.width, this.height);
				this.backGraphics.setColor(255, 255, 255);
				this.backGraphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 40, 20, 20);
				this.backGraphics.drawString("\u97f3\u4e50\uff1a", 20, 50, 20);
				if (soundOn) {
					this.backGraphics.drawString("\u5f00", 30, 70, 20);
					this.backGraphics.setColor(90, 90, 90);
					this.backGraphics.drawString("\u5173", 70, 70, 20);
				} else {
					this.backGraphics.drawString("\u5173", 70, 70, 20);
					this.backGraphics.setColor(90, 90, 90);
					this.backGraphics.drawString("\u5f00", 30, 70, 20);
				}
				break;
			case 3:
				// About view: centred lines anchored TOP|HCENTER (17), 15 px apart from y 53.
				this.backGraphics.setColor(0, 0, 0);
				this.backGraphics.fillRect(0, 0, this.width, this.height);
				this.backGraphics.setColor(255, 255, 255);
				this.backGraphics.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709", 88, 53, 17);
				this.backGraphics.drawString("\u5ba2\u670d\u7535\u8bdd\uff1a0000000000", 88, 68, 17);
				this.backGraphics.drawString("000-00000000", 88, 83, 17);
				this.backGraphics.drawString("service@studio.example", 88, 98, 17);
				this.backGraphics.drawString("\u66f4\u591a\u8be6\u60c5\u8bf7\u8bbf\u95ee\uff1a", 88, 113, 17);
				this.backGraphics.drawString("www.studio.example", 88, 128, 17);
				break;
			case 5:
				this.backGraphics.setColor(0, 0, 0);
				this.backGraphics.fillRect(0, 0, this.width, this.height);
				this.backGraphics.setColor(255, 255, 255);
				// Help view: lines anchored BASELINE|HCENTER (65), 20 px apart and shifted up by
				// helpScroll. The first line sits at 35 and line k at top+30+20k. At the largest
				// scroll of 700, the line at top+770 lands on baseline 95.
				int top = 25;
				this.backGraphics.drawString("\u6e38\u620f\u8bf4\u660e:", 88, 35 - this.helpScroll, 65);
				this.backGraphics.drawString("\u672c\u6e38\u620f\u662f\u4e00\u6b3e\u5c04\u51fb\u6e38", 88, top + 30 - this.helpScroll, 65);
				this.backGraphics.drawString("\u620f\uff0c\u4e3b\u89d2\u88ab\u654c\u65b9\u51fb\u4e2d", 88, top + 50 - this.helpScroll, 65);
				this.backGraphics.drawString("\u635f\u5931\u751f\u547d\u503c\uff0c\u751f\u547d\u503c", 88, top + 70 - this.helpScroll, 65);
				this.backGraphics.drawString("\u8017\u5c3d\u6e38\u620f\u5931\u8d25\u3002\u6e38\u620f", 88, top + 90 - this.helpScroll, 65);
				this.backGraphics.drawString("\u5171\u5206\u56db\u5173\uff0c\u5b8c\u6210\u6bcf\u5173", 88, top + 110 - this.helpScroll, 65);
				this.backGraphics.drawString("\u4e0d\u540c\u4efb\u52a1\u53d6\u5f97\u80dc\u5229\uff01", 88, top + 130 - this.helpScroll, 65);
				this.backGraphics.drawString("\u56db\u5173\u7684\u4efb\u52a1\u5206\u522b\u662f\uff1a", 88, top + 150 - this.helpScroll, 65);
				this.backGraphics.drawString("\u6d88\u706d\u4e00\u4e2a\u7ea2\u8272\u7684\u6050\u6016", 88, top + 170 - this.helpScroll, 65);
				this.backGraphics.drawString("\u4efd\u5b50\uff0c\u6d88\u706d\u6240\u6709\u6050\u6016", 88, top + 190 - this.helpScroll, 65);
				this.backGraphics.drawString("\u4efd\u5b50\uff0c\u5728\u89c4\u5b9a\u65f6\u95f4\u5185", 88, top + 210 - this.helpScroll, 65);
				this.backGraphics.drawString("\u6d88\u706d\u654c\u4eba\u9a7b\u5730\uff0c\u5230\u8fbe", 88, top + 230 - this.helpScroll, 65);
				this.backGraphics.drawString("\u53f3\u4e0a\u6307\u5b9a\u4f4d\u7f6e\u3002", 88, top + 250 - this.helpScroll, 65);
				this.backGraphics.drawString("\u754c\u9762\u8bf4\u660e:", 88, top + 270 - this.helpScroll, 65);
				this.backGraphics.drawString("\u6e38\u620f\u4e3b\u753b\u9762\u4e0a\u65b9\u751f\u547d", 88, top + 290 - this.helpScroll, 65);
				this.backGraphics.drawString("\u69fd\u8868\u793a\u4e3b\u89d2\u751f\u547d\u503c\uff0c", 88, top + 310 - this.helpScroll, 65);
				this.backGraphics.drawString("\u4e0b\u65b9\u6570\u5b57\u662f\u654c\u4eba\u8fd8\u672a", 88, top + 330 - this.helpScroll, 65);
				this.backGraphics.drawString("\u88ab\u6d88\u706d\u7684\u654c\u4eba\u6570\uff0c\u7b2c", 88, top + 350 - this.helpScroll, 65);
				this.backGraphics.drawString("\u4e09\u7b2c\u56db\u5173\u752899\u8868\u793a\u8fd9", 88, top + 370 - this.helpScroll, 65);
				this.backGraphics.drawString("\u4e24\u5173\u7684\u6050\u6016\u4efd\u5b50\u6570\u91cf", 88, top + 390 - this.helpScroll, 65);
				this.backGraphics.drawString("\u662f\u65e0\u9650\u7684\uff0c\u53f3\u4e0a\u662f\u8fc7", 88, top + 410 - this.helpScroll, 65);
				this.backGraphics.drawString("\u5173\u7684\u65f6\u95f4\u9650\u5236\u3002\u53f3\u4e0b", 88, top + 430 - this.helpScroll, 65);
				this.backGraphics.drawString("\u662f\u96f7\u8fbe\uff0c\u663e\u793a\u81ea\u5df1\u548c", 88, top + 450 - this.helpScroll, 65);
				this.backGraphics.drawString("\u654c\u4eba\u5728\u5730\u56fe\u7684\u4f4d\u7f6e\u3002", 88, top + 470 - this.helpScroll, 65);
				this.backGraphics.drawString("\u64cd\u4f5c\u65b9\u6cd5:", 88, top + 490 - this.helpScroll, 65);
				this.backGraphics.drawString("\u7528\u65b9\u5411\u952e\u548c\u6570\u5b57\u952e\u90fd", 88, top + 510 - this.helpScroll, 65);
				this.backGraphics.drawString("\u53ef\u4ee5\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8\uff0c", 88, top + 530 - this.helpScroll, 65);
				this.backGraphics.drawString("5\u53f7\u952e\u5f00\u706b\uff0c\u518d\u6b21\u6309", 88, top + 550 - this.helpScroll, 65);
				this.backGraphics.drawString("\u4e0b\u505c\u6b62\u5f00\u706b\u3002", 88, top + 570 - this.helpScroll, 65);
				this.backGraphics.drawString("\u53f3\u8f6f\u952e\u6682\u505c\u6e38\u620f\u5f00\u542f", 88, top + 590 - this.helpScroll, 65);
				this.backGraphics.drawString("\u7cfb\u7edf\u83dc\u5355\uff0c\u9009\u7ee7\u7eed\u518d", 88, top + 610 - this.helpScroll, 65);
				this.backGraphics.drawString("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed\u6e38\u620f\u3002", 88, top + 630 - this.helpScroll, 65);
				this.backGraphics.drawString("\u5728\u7cfb\u7edf\u83dc\u5355\u754c\u9762\u4e0b\u6309", 88, top + 650 - this.helpScroll, 65);
				this.backGraphics.drawString("\u4e0a\u4e0b\u952e\u53ef\u4ee5\u9009\u62e9\u83dc\u5355", 88, top + 670 - this.helpScroll, 65);
				this.backGraphics.drawString("\uff0c\u786e\u8ba4\u952e\u786e\u5b9a\u3002\u8bbe\u7f6e", 88, top + 690 - this.helpScroll, 65);
				this.backGraphics.drawString("\u754c\u9762\u4e0b\u6309\u5de6\u53f3\u5f00\u5173\u80cc", 88, top + 710 - this.helpScroll, 65);
				this.backGraphics.drawString("\u666f\u97f3\u4e50\uff0c\u663e\u793a\u5e2e\u52a9\u6216", 88, top + 730 - this.helpScroll, 65);
				this.backGraphics.drawString("\u5173\u4e8e\u8baf\u606f\u65f6\u6309\u786e\u8ba4\u8fd4", 88, top + 750 - this.helpScroll, 65);
				this.backGraphics.drawString("\u56de\u83dc\u5355\u3002", 88, top + 770 - this.helpScroll, 65);
				this.backGraphics.drawString("", 88, top + 790 - this.helpScroll, 65);
				this.backGraphics.drawString("", 88, top + 810 - this.helpScroll, 65);
				this.backGraphics.drawString("", 88, top + 830 - this.helpScroll, 65);
				this.backGraphics.drawString("", 88, top + 850 - this.helpScroll, 65);
		}

		// Anchor 0 is treated as TOP|LEFT by MIDP, so the buffer covers the screen from the
		// origin.
		g.drawImage(this.backBuffer, 0, 0, 0);
	}

	public final void hideNotify() {
		// Only a running stage is interrupted. Clearing stageReady sends paint and keyPressed to
		// the briefing screen, so the game comes back paused, and the music is stopped.
		if (this.game != null && this.game.stageReady && !this.game.stageCleared && !this.game.gameOver) {
			this.game.stageReady = false;
			this.inSettings = false;

			try {
				TankMidlet.music.stop();
			} catch (Exception e) {
			}
		}
	}

	public final void showNotify() {
	}

	private void drawBriefing(Graphics g) {
		// There are three views here: settings, the stage intro while showingIntro, and otherwise
		// a three-entry menu over the stage image.
		if (!this.inSettings) {
			this.backGraphics.setColor(0, 0, 0);
			this.backGraphics.fillRect(0, 0, this.width, this.height);
			if (!this.game.showingIntro) {
				// The three entries sit at y 26, 45 and 64. The selected one is drawn again with
				// the bar image [11][2] and its alternate image on top.
				this.backGraphics.drawImage(this.game.images[11][18], 88, 26, 17);
				this.backGraphics.drawImage(this.game.images[11][4], 88, 45, 17);
				this.backGraphics.drawImage(this.game.images[11][20], 88, 64, 17);
				switch (this.game.menuIndex) {
					case 0:
						this.backGraphics.drawImage(this.game.images[11][2], 88, 27, 17);
						this.backGraphics.drawImage(this.game.images[11][19], 88, 26, 17);
						break;
					case 1:
						this.backGraphics.drawImage(this.game.images[11][2], 88, 42, 17);
						this.backGraphics.drawImage(this.game.images[11][9], 88, 45, 17);
						break;
					case 2:
						this.backGraphics.drawImage(this.game.images[11][2], 88, 60, 17);
						this.backGraphics.drawImage(this.game.images[11][21], 88, 64, 17);
				}

				// Stages 1 to 4 each show a picture at y 70; any other stage number shows none.
				switch (this.game.stage) {
					case 1:
						this.backGraphics.drawImage(this.game.images[16][15], 88, 70, 17);
						break;
					case 2:
						this.backGraphics.drawImage(this.game.images[16][16], 88, 70, 17);
						break;
					case 3:
						this.backGraphics.drawImage(this.game.images[16][17], 88, 70, 17);
						break;
					case 4:
						this.backGraphics.drawImage(this.game.images[16][18], 88, 70, 17);
				}
			} else {
				this.backGraphics.setColor(200, 200, 200);
				// The bold small font is set only for the intro text and reset to the default
				// below, because backGraphics is shared with every other screen.
				this.backGraphics.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL));
				this.backGraphics.drawString("\u6309\u4e2d\u95f4\u952e\u8df3\u8fc7", 88, 190, 17);
				switch (this.game.stage) {
					case 1:
						this.backGraphics.drawImage(this.game.images[16][15], 88, 40, 17);
						this.backGraphics.drawString("\u6253\u8d25\u96f7\u6b27\u548c", 88, 60, 17);
						this.backGraphics.drawString("\u4ed6\u7387\u9886\u7684\u722a\u7259", 88, 75, 17);
						break;
					case 2:
						this.backGraphics.drawImage(this.game.images[16][16], 88, 40, 17);
						this.backGraphics.drawString("\u6d88\u706d\u5360\u636e\u6751\u5e84\u7684\u654c\u4eba", 88, 67, 17);
						break;
					case 3:
						this.backGraphics.drawImage(this.game.images[16][17], 88, 40, 17);
						this.backGraphics.drawString("\u8fc5\u901f\u6446\u8131\u5927\u80a1\u654c\u4eba\u8ffd\u51fb\uff0c", 88, 60, 17);
						this.backGraphics.drawString("\u62b5\u8fbe\u4e1c\u5317\u65b9\u7684\u6307\u5b9a\u533a\u57df", 88, 75, 17);
						break;
					case 4:
						this.backGraphics.drawImage(this.game.images[16][18], 88, 40, 17);
						this.backGraphics.drawString("\u6467\u6bc1\u6050\u6016\u4efd\u5b50\u7684\u8001\u5de2", 88, 67, 17);
				}
				this.backGraphics.setFont(Font.getDefaultFont());
			}
		} else {
			// Same settings view as drawMenu case 2; keep the two in step.
			this.backGraphics.setColor(0, 0, 0);
			this.backGraphics.fillRect(0, 0, this.width, this.height);
			this.backGraphics.setColor(255, 255, 255);
			this.backGraphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 40, 20, 20);
			this.backGraphics.drawString("\u97f3\u4e50\uff1a", 20, 50, 20);
			if (soundOn) {
				this.backGraphics.drawString("\u5f00", 30, 70, 20);
				this.backGraphics.setColor(90, 90, 90);
				this.backGraphics.drawString("\u5173", 70, 70, 20);
			} else {
				this.backGraphics.drawString("\u5173", 70, 70, 20);
				this.backGraphics.setColor(90, 90, 90);
				this.backGraphics.drawString("\u5f00", 30, 70, 20);
			}
		}

		g.drawImage(this.backBuffer, 0, 0, 0);
	}

	private void drawGame(Graphics g) {
		int rowStartX = 532;
		int rowStartY = 0;
		// A gameMode of 1 lasts until the next game frame is drawn, which sets it back to 0.
		if (this.game.gameMode == 1) {
			this.game.gameMode = 0;
		}

		// Ground goes down first so tile objects, sprites, HUD and radar are drawn over it.
		this.drawTerrain();
		// The player's cell is its world position divided by 4, truncating. World 9,6 gives cell
		// 2,1.
		int playerTileX = this.game.player.tileX / 4;
		int playerTileY = this.game.player.tileY / 4;
		// Isometric projection of the player: 4 world units per cell match the 28 by 16 cell step
		// (4x7, 4x4). World 8,4 gives screen 588,48 before the camera offset.
		int playerX = (this.game.player.tileX - this.game.player.tileY) * 7 + 560;
		int playerY = (this.game.player.tileX + this.game.player.tileY) * 4;

		// Walk the isometric tile grid; each sprite is drawn on the tile it stands on
		for (int tileX = 0; tileX < this.game.mapTiles[0].length; ++tileX) {
			// Column tileX starts at x 532+28*tileX, y 16*tileX, and each row step adds -28 and
			// +16. Cell (3,1) therefore sits at x 588, y 64 in world pixels.
			int x = rowStartX;
			int y = rowStartY;

			for (int tileY = 0; tileY < this.game.mapTiles.length; ++tileY) {
				// Cells more than 56 px left of or 32 px above the screen, or past its right or
				// bottom edge, are skipped along with every sprite standing on them.
				if (x - this.game.cameraX >= -56 && x - this.game.cameraX <= screenWidth && y - this.game.cameraY >= -32 && y - this.game.cameraY <= screenHeight) {
					this.drawTileObject(x - this.game.cameraX, y - this.game.cameraY, this.game.mapTiles[tileX][tileY]);

					// Within a cell the order is: tile object, enemy bullets, player bullets, then
					// enemies and the player, then effects, so later items overlap earlier ones.
					// Cells drawn later in the walk overlap earlier cells.
					for (int index = this.game.visibleEnemyBullets.size() - 1; index >= 0; --index) {
						Sprite bullet = (Sprite) this.game.visibleEnemyBullets.elementAt(index);
						if (bullet.cellX == tileX && bullet.cellY == tileY) {
							bullet.draw(this.backGraphics, bullet.screenX - this.game.cameraX, bullet.screenY - this.game.cameraY);
						}
					}

					for (int index = this.game.visiblePlayerBullets.size() - 1; index >= 0; --index) {
						Sprite bullet = (Sprite) this.game.visiblePlayerBullets.elementAt(index);
						if (bullet.cellX == tileX && bullet.cellY == tileY) {
							bullet.draw(this.backGraphics, bullet.screenX - this.game.cameraX, bullet.screenY - this.game.cameraY);
						}
					}

					// Enemies and the player are drawn only on cells whose id is 12 or less, or
					// 22, 23, 24, 32 or 40. On any other id they are not drawn in this pass.
					if (this.game.mapTiles[tileX][tileY] <= 12 || this.game.mapTiles[tileX][tileY] == 22 || this.game.mapTiles[tileX][tileY] == 23 || this.game.mapTiles[tileX][tileY] == 24 || this.game.mapTiles[tileX][tileY] == 32 || this.game.mapTiles[tileX][tileY] == 40) {
						for (int index = this.game.visibleEnemies.size() - 1; index >= 0; --index) {
							Sprite enemy = (Sprite) this.game.visibleEnemies.elementAt(index);
							if (enemy.cellX == tileX && enemy.cellY == tileY) {
								enemy.draw(this.backGraphics, enemy.screenX - this.game.cameraX, enemy.screenY - this.game.cameraY);
							}
						}

						if (this.game.player.alive && tileX == playerTileX && tileY == playerTileY) {
							this.game.player.draw(this.backGraphics, playerX - this.game.cameraX, playerY - this.game.cameraY);
						}
					}

					for (int index = this.game.visibleEffects.size() - 1; index >= 0; --index) {
						Sprite effect = (Sprite) this.game.visibleEffects.elementAt(index);
						if (effect.cellX == tileX && effect.cellY == tileY) {
							effect.draw(this.backGraphics, effect.screenX - this.game.cameraX, effect.screenY - this.game.cameraY);
						}
					}
				}

				x -= 28;
				y += 16;
			}

			rowStartX += 28;
			rowStartY += 16;
		}

		// The visible lists are emptied after every frame, so the game must refill them before the
		// next drawGame or those sprites will not appear.
		this.game.visibleEnemies.removeAllElements();
		this.game.visibleEnemyBullets.removeAllElements();
		this.game.visiblePlayerBullets.removeAllElements();
		this.game.visibleEffects.removeAllElements();
		// HUD and radar are drawn after the world so they stay on top.
		this.drawHud();
		this.drawRadar();
		g.drawImage(this.backBuffer, 0, 0, 0);
	}

	/**
	 * Uses the same flag order as paint, without the pendingDraw check. Any key on the win screen
	 * moves to the next stage, and any key on the lose screen returns to the menu.
	 */
	public final void keyPressed(int keyCode) {
		if (!this.showingSplash) {
			if (this.game.inMainMenu) {
				this.handleMenuKey(keyCode);
			} else if (!this.game.stageReady) {
				this.handleBriefingKey(keyCode);
			} else if (this.game.stageCleared) {
				this.nextLevel();
			} else if (this.game.gameOver) {
				this.restartGame();
			} else {
				this.handleMoveKey(keyCode);
			}
		}
	}

	public final void keyReleased(int keyCode) {
		// Releasing any direction key, digit or game action, sets direction to 0 and stops the
		// player, while facing keeps its value. Key 5 and other keys leave movement alone.
		if (this.game != null && this.game.stageReady) {
			switch (keyCode) {
				case KEY_NUM1:
				case KEY_NUM2:
				case KEY_NUM3:
				case KEY_NUM4:
				case KEY_NUM6:
				case KEY_NUM7:
				case KEY_NUM8:
				case KEY_NUM9:
					this.game.player.direction = 0;
					break;
			}

			switch (this.getGameAction(keyCode)) {
				case UP:
				case LEFT:
				case RIGHT:
				case DOWN:
					this.game.player.direction = 0;
					break;
			}
		}
	}

	private void handleMenuKey(int keyCode) {
		// Each menuState has its own keys. In the main list, -2 raises menuIndex and -1 lowers it,
		// clamped to 0..4 without wrapping. -5, -7 or 5 act on the selected entry.
		switch (this.game.menuState) {
			case 0:
				switch (keyCode) {
					case -7:
					case -5:
					case KEY_NUM5:
						switch (this.game.menuIndex) {
							case 0:
								// The loading frame is painted synchronously before the slow loads
								// begin. It needs startBackground, which is set to null a few
								// lines below, so this repaint has to come first.
								this.pendingDraw = 1;
								this.repaint();
								this.serviceRepaints();
								this.game.releaseStartImages();
								this.game.menuIndex = 0;
								this.game.startGame();
								this.startBackground = null;
								// Each gc call between stages frees the images dropped so far
								// before the tank, building and map images are loaded.
								System.gc();
								this.game.loadTankImages();
								System.gc();

								try {
									Thread.sleep(1L);
								} catch (Exception e) {
								}

								this.game.loadBuildingImages();
								System.gc();

								try {
									Thread.sleep(1L);
								} catch (Exception e) {
								}

								this.game.loadMapImages();
								break;
							case 1:
								this.game.menuState = 2;
								this.repaint();
								break;
							case 2:
								this.game.menuState = 3;
								this.repaint();
								break;
							case 3:
								try {
									this.game.menuState = 5;
									this.game.menuIndex = 0;
								} catch (Exception e) {
									System.out.println("Exception in loading help image!");
								}

								this.repaint();
								break;
							case 4:
								// The last entry ends the application through the midlet.
								this.midlet.destroyApp(true);
						}
						break;
					case -2:
						++this.game.menuIndex;
						if (this.game.menuIndex > 4) {
							this.game.menuIndex = 4;
						}

						this.repaint();
						break;
					case -1:
						--this.game.menuIndex;
						if (this.game.menuIndex < 0) {
							this.game.menuIndex = 0;
						}

						this.repaint();
				}
				break;
			case 1:
			case 4:
			default:
				break;
			case 2:
				switch (keyCode) {
					case -7:
					case -6:
					case -5:
					case KEY_NUM5:
						// Leaving settings writes soundOn as one byte into record 1. setRecord
						// needs that record to exist, which the constructor ensures.
						this.game.menuState = 0;

						try {
							RecordStore store = RecordStore.openRecordStore("GameDB", true);
							byte[] data = new byte[1];
							if (soundOn) {
								data[0] = 1;
							} else {
								data[0] = 0;
							}

							store.setRecord(1, data, 0, data.length);
							store.closeRecordStore();
						} catch (Exception e) {
						}
						break;
					case -4:
						// -4 turns music off and -3 turns it on, both at once. Every key in this
						// view repaints.
						soundOn = false;

						try {
							TankMidlet.music.stop();
						} catch (Exception e) {
						}
						break;
					case -3:
						soundOn = true;

						try {
							TankMidlet.music.start();
						} catch (Exception e) {
						}
				}

				this.repaint();
				break;
			case 3:
				switch (keyCode) {
					case -6:
					case -5:
					case KEY_NUM5:
						this.game.menuState = 0;
						this.repaint();
					default:
						break;
				}
				break;
			case 5:
				switch (keyCode) {
					case -6:
					case -5:
					case KEY_NUM5:
						this.game.menuState = 0;
						this.game.menuIndex = 0;
						this.repaint();
						break;
					case -4:
					case -3:
						break;
					case -2:
						// Scroll moves 100 px per key and is clamped to 0..700.
						this.helpScroll += 100;
						if (this.helpScroll > 700) {
							this.helpScroll = 700;
						}

						this.repaint();
						break;
					case -1:
						this.helpScroll -= 100;
						if (this.helpScroll < 0) {
							this.helpScroll = 0;
						}

						this.repaint();
				}
		}

	}

	private void handleBriefingKey(int keyCode) {
		if (!this.inSettings) {
			// Any key dismisses the stage intro and starts play. The same key then still goes
			// through the switch below, so for example -2 also moves menuIndex.
			if (this.game.showingIntro) {
				this.game.showingIntro = false;
				this.game.stageReady = true;
			}

			switch (keyCode) {
				case -7:
				case -5:
				case KEY_NUM5:
					switch (this.game.menuIndex) {
						case 0:
							// Resume play. Music restarts only when soundOn is set.
							this.game.stageReady = true;
							if (soundOn) {
								try {
									TankMidlet.music.start();
									return;
								} catch (Exception e) {
								}
							}
							break;
						case 1:
							this.inSettings = true;
							return;
						// Back to the main menu: stage images are released and the menu images
						// reloaded before inMainMenu routes paint to drawMenu.
						case 2:
							if (soundOn) {
								try {
									TankMidlet.music.start();
								} catch (Exception e) {
								}
							}

							this.game.releaseAllImages();
							System.gc();

							try {
								Thread.sleep(1L);
							} catch (Exception e) {
							}

							try {
								Thread.sleep(1L);
							} catch (Exception e) {
							}

							this.loadImages();
							this.game.playing = false;
							this.game.inMainMenu = true;
							this.game.resetPools();
							System.gc();

							try {
								Thread.sleep(1L);
							} catch (Exception e) {
							}

							this.game.loadUiImages();
							this.game.menuIndex = 0;
							this.repaint();
					}
					break;
				case -6:
					this.game.stageReady = true;
					if (soundOn) {
						try {
							TankMidlet.music.start();
						} catch (Exception e) {
						}
					}
					break;
				case -2:
					++this.game.menuIndex;
					// The briefing menu has three entries, so the index is clamped to 0..2.
					if (this.game.menuIndex > 2) {
						this.game.menuIndex = 2;
					}
					break;
				case -1:
					--this.game.menuIndex;
					if (this.game.menuIndex < 0) {
						this.game.menuIndex = 0;
					}
			}

		} else {
			if (this.inSettings) {
				switch (keyCode) {
					// -6 closes settings. -4 and -3 switch music off and on. Changes made here are
					// not written to GameDB; only the main-menu settings view saves.
					case -6:
						this.inSettings = false;
						break;
					case -4:
						soundOn = false;

						try {
							TankMidlet.music.stop();
						} catch (Exception e) {
						}
						break;
					case -3:
						soundOn = true;
						if (soundOn) {
							try {
								TankMidlet.music.start();
							} catch (Exception e) {
							}
						}
				}
			}

		}
	}

	/**
	 * Advances to the next stage. After stage 4 it reloads the menu images, resets stage to 1 and
	 * returns to the main menu; otherwise it starts the next stage directly.
	 */
	private void nextLevel() {
		this.game.menuState = 0;
		this.game.menuIndex = 0;
		++this.game.stage;
		if (this.game.stage > 4) {
			this.game.releaseAllImages();
			this.loadImages();
			System.gc();
			this.game.loadUiImages();
			this.game.stage = 1;
			this.game.inMainMenu = true;
		} else {
			this.game.startGame();
		}

		this.repaint();
	}

	/**
	 * Returns to the main menu after a loss. It reloads the menu images, resets the pools and
	 * resets both menu fields; game.stage is not changed here.
	 */
	private void restartGame() {
		this.game.releaseAllImages();
		this.loadImages();
		this.game.resetPools();
		System.gc();
		this.game.loadUiImages();
		this.game.inMainMenu = true;
		this.game.menuState = 0;
		this.game.menuIndex = 0;
		this.repaint();
	}

	/**
	 * Each direction sets facing and direction to the same value. Keys 1/4 give 1, 2/3 give 2,
	 * 6/9 give 3 and 7/8 give 4. The game actions LEFT, UP, RIGHT and DOWN give 1, 2, 3 and 4, and
	 * FIRE toggles autoFire.
	 */
	private void handleMoveKey(int keyCode) {
		switch (keyCode) {
			case -6:
				// -6 pauses: clearing stageReady sends the game to the briefing menu, as
				// hideNotify does, and the music is stopped.
				this.game.stageReady = false;

				try {
					TankMidlet.music.stop();
					break;
				} catch (Exception e) {
					break;
				}
			case KEY_NUM1:
			case KEY_NUM4:
				if (this.game.player.facing != 1) {
					this.game.player.facing = 1;
					this.game.player.direction = 1;
					break;
				}

				this.game.player.direction = 1;
				break;
			case KEY_NUM2:
			case KEY_NUM3:
				if (this.game.player.facing != 2) {
					this.game.player.facing = 2;
					this.game.player.direction = 2;
					break;
				}

				this.game.player.direction = 2;
				break;
			case KEY_NUM6:
			case KEY_NUM9:
				if (this.game.player.facing != 3) {
					this.game.player.facing = 3;
				}

				this.game.player.direction = 3;
				break;
			case KEY_NUM7:
			case KEY_NUM8:
				if (this.game.player.facing != 4) {
					this.game.player.facing = 4;
					this.game.player.direction = 4;
					break;
				}

				this.game.player.direction = 4;
				break;
		}

		// The same key code also goes through getGameAction. When a device maps a digit to a game
		// action, both switches run, and their values agree (4/LEFT 1, 2/UP 2, 6/RIGHT 3, 8/DOWN
		// 4). A key that maps to FIRE toggles autoFire.
		switch (this.getGameAction(keyCode)) {
			case UP:
				if (this.game.player.facing != 2) {
					this.game.player.facing = 2;
					this.game.player.direction = 2;
					break;
				}

				this.game.player.direction = 2;
				break;
			case LEFT:
				if (this.game.player.facing != 1) {
					this.game.player.facing = 1;
					this.game.player.direction = 1;
					break;
				}

				this.game.player.direction = 1;
				break;
			case 3:
			case 4:
			case 7:
			default:
				break;
			case RIGHT:
				if (this.game.player.facing != 3) {
					this.game.player.facing = 3;
					this.game.player.direction = 3;
				} else {
					this.game.player.direction = 3;
				}
				break;
			case DOWN:
				if (this.game.player.facing != 4) {
					this.game.player.facing = 4;
					this.game.player.direction = 4;
					break;
				}

				this.game.player.direction = 4;
				break;
			case FIRE:
				this.game.player.autoFire = !this.game.player.autoFire;
		}

		this.repaint();
	}

	public final void showSplash() {
		this.showingSplash = true;
	}

	/**
	 * Called at the end of run, after the game exists, so paint and keyPressed can use it once
	 * showingSplash is false.
	 */
	private void enterMenu() {
		this.showingSplash = false;
		this.game.inMainMenu = true;
		this.repaint();
	}

	/**
	 * Draws the object for a map id in 10..33 using anchor BOTTOM|LEFT (36) at screenY+32, so tall
	 * objects rise upward from the cell's bottom. The image index is not sequential; for example,
	 * id 13 uses images[9][0] and id 20 uses images[9][5]. Other ids draw nothing.
	 */
	private void drawTileObject(int screenX, int screenY, int objectId) {
		switch (objectId) {
			case 10:
				this.backGraphics.drawImage(this.game.images[9][7], screenX, screenY + 32, 36);
				break;
			case 11:
				this.backGraphics.drawImage(this.game.images[9][8], screenX, screenY + 32, 36);
				break;
			case 12:
				this.backGraphics.drawImage(this.game.images[9][9], screenX, screenY + 32, 36);
				break;
			case 13:
				this.backGraphics.drawImage(this.game.images[9][0], screenX, screenY + 32, 36);
				break;
			case 14:
				this.backGraphics.drawImage(this.game.images[9][10], screenX, screenY + 32, 36);
				break;
			case 15:
				this.backGraphics.drawImage(this.game.images[9][11], screenX, screenY + 32, 36);
				break;
			case 16:
				this.backGraphics.drawImage(this.game.images[9][12], screenX, screenY + 32, 36);
				break;
			case 17:
				this.backGraphics.drawImage(this.game.images[9][1], screenX, screenY + 32, 36);
				break;
			case 18:
				this.backGraphics.drawImage(this.game.images[9][2], screenX, screenY + 32, 36);
				break;
			case 19:
				this.backGraphics.drawImage(this.game.images[9][3], screenX, screenY + 32, 36);
				break;
			case 20:
				this.backGraphics.drawImage(this.game.images[9][5], screenX, screenY + 32, 36);
				break;
			case 21:
				this.backGraphics.drawImage(this.game.images[9][6], screenX, screenY + 32, 36);
				break;
			case 22:
				this.backGraphics.drawImage(this.game.images[9][4], screenX, screenY + 32, 36);
				break;
			case 23:
				this.backGraphics.drawImage(this.game.images[9][13], screenX, screenY + 32, 36);
				break;
			case 24:
				this.backGraphics.drawImage(this.game.images[9][14], screenX, screenY + 32, 36);
				break;
			case 25:
				this.backGraphics.drawImage(this.game.images[9][15], screenX, screenY + 32, 36);
				break;
			case 26:
				this.backGraphics.drawImage(this.game.images[9][16], screenX, screenY + 32, 36);
				break;
			case 27:
				this.backGraphics.drawImage(this.game.images[9][17], screenX, screenY + 32, 36);
				break;
			case 28:
				this.backGraphics.drawImage(this.game.images[9][18], screenX, screenY + 32, 36);
				break;
			case 29:
				this.backGraphics.drawImage(this.game.images[9][19], screenX, screenY + 32, 36);
				break;
			case 30:
				this.backGraphics.drawImage(this.game.images[9][20], screenX, screenY + 32, 36);
				break;
			case 31:
				this.backGraphics.drawImage(this.game.images[9][21], screenX, screenY + 32, 36);
				break;
			case 32:
				this.backGraphics.drawImage(this.game.images[9][22], screenX, screenY + 32, 36);
				break;
			case 33:
				this.backGraphics.drawImage(this.game.images[9][23], screenX, screenY + 32, 36);
		}

	}

	private void drawTerrainTile(int screenX, int screenY, int mapCol, int mapRow) {
		// randomMap is indexed row first, and its byte selects the ground image in images[10].
		byte tile = this.game.randomMap[mapRow][mapCol];
		this.backGraphics.drawImage(this.game.images[10][tile], screenX, screenY, 20);
	}

	// Draws the 32x32 ground tiles covering the screen, clipped to the 35x20 map
	private void drawTerrain() {
		// The start is snapped down to a multiple of 32 so partly visible tiles at the top and
		// left are drawn. cameraX 70 gives startX 64 and mapCol 2, so the first tile appears at x
		// -6.
		int startX = this.game.cameraX - this.game.cameraX % 32;
		int startY = this.game.cameraY - this.game.cameraY % 32;
		int mapCol = this.game.cameraX / 32;
		int mapRow = this.game.cameraY / 32;
		int y = startY;
		// With the fixed 176x220 screen this covers 7 columns by 8 rows, which fills the screen at
		// any 32-pixel offset.
		int columns = screenWidth / 32 + 2;
		int rows = screenHeight / 32 + 2;

		for (int rowIndex = 0; rowIndex < rows; ++rowIndex) {
			int x = startX;

			for (int columnIndex = 0; columnIndex < columns; ++columnIndex) {
				if (mapCol < 35 && mapCol >= 0 && mapRow < 20 && mapRow >= 0) {
					this.drawTerrainTile(x - this.game.cameraX, y - this.game.cameraY, mapCol, mapRow);
				}

				x += 32;
				++mapCol;
			}

			y += 32;
			// mapCol is moved back by the column count so each row starts again at the camera's
			// first column.
			mapCol -= columns;
			++mapRow;
		}

	}

	private void drawRadar() {
		this.backGraphics.setColor(0, 255, 0);
		int radarX;
		int radarY;
		// Stages 3 and 4 use a 23x23 radar box with origin (101,109); stages 1 and 2 use an 18x18
		// box with origin (106,114).
		if (this.game.stage != 1 && this.game.stage != 2) {
			this.backGraphics.drawRect(100, 177, 23, 23);
			radarX = 101;
			radarY = 109;
		} else {
			this.backGraphics.drawRect(105, 182, 18, 18);
			radarX = 106;
			radarY = 114;
		}

		this.backGraphics.setColor(255, 0, 0);

		for (int index = this.game.enemyTanks.size() - 1; index >= 0; --index) {
			EnemyTank enemy = (EnemyTank) this.game.enemyTanks.elementAt(index);
			if (enemy.alive) {
				int dotX = enemy.tileX / 4;
				int dotY = enemy.tileY / 4;
				// A unit's dot sits at world/4 from the radar origin, plus 70 down. On stage 1,
				// tileX 40 and tileY 20 give x 116, y 189.
				this.backGraphics.fillRect(radarX + dotX, radarY + dotY + 70, 2, 2);
				// The stage 1 target blinks with a larger dot
				if (this.game.stage == 1 && enemy.kind == 8 && this.game.tickCount / 4 % 2 == 1) {
					this.backGraphics.fillRect(radarX + dotX, radarY + dotY + 70, 3, 3);
				}
			}
		}

		// tickCount/4%2 is 1 for four ticks and 0 for the next four, so these fixed white markers
		// blink with an eight-tick period.
		if (this.game.stage == 3 && this.game.tickCount / 4 % 2 == 1) {
			this.backGraphics.setColor(255, 255, 255);
			this.backGraphics.fillRect(114, 184, 4, 4);
		}

		if (this.game.stage == 4 && this.game.tickCount / 4 % 2 == 1) {
			this.backGraphics.setColor(255, 255, 255);
			this.backGraphics.fillRect(111, 186, 2, 2);
		}

		// The player's yellow dot is drawn last so it covers any enemy dot in the same place.
		this.backGraphics.setColor(255, 255, 0);
		this.backGraphics.fillRect(radarX + this.game.player.tileX / 4, radarY + this.game.player.tileY / 4 + 70, 2, 2);
	}

	private void drawHud() {
		// The red bar is the full 75 px and the green bar over it is 75*health/10, so health 10
		// fills it and health 4 gives 30 px.
		int health = this.game.player.health;
		int tens = this.game.enemiesLeft / 10;
		int ones = this.game.enemiesLeft % 10;
		this.backGraphics.drawImage(this.game.images[16][4], 15, 1, 20);
		this.backGraphics.drawImage(this.game.images[16][2], 28, 3, 20);
		this.backGraphics.setColor(255, 0, 0);
		this.backGraphics.fillRect(35, 5, 75, 3);
		this.backGraphics.setColor(0, 255, 0);
		this.backGraphics.fillRect(35, 5, 75 * health / 10, 3);
		this.backGraphics.drawImage(this.game.images[16][3], 25, 185, 20);
		if (this.game.stage != 1 && this.game.stage != 2) {
			this.backGraphics.drawImage(this.game.images[16][14], 45, 185, 20);
			this.backGraphics.drawImage(this.game.images[16][14], 55, 185, 20);
		} else {
			// Digits are images[16][5..14], so enemiesLeft must stay within 0..99. Stages 3 and 4
			// draw images[16][14], the digit 9 image, twice.
			this.backGraphics.drawImage(this.game.images[16][5 + tens], 45, 185, 20);
			this.backGraphics.drawImage(this.game.images[16][5 + ones], 55, 185, 20);
		}

		// The timer blinks once it drops to 30 or below
		if (this.game.stage == 3 || this.game.stage == 4) {
			// timeLeft counts 8 ticks per second. timeLeft 1000 gives 125 seconds, drawn as the
			// digits 1, 2, 5, so seconds must stay below 1000. At 30 seconds or less the digits
			// show only when timeLeft%8 is above 4, which is 3 ticks out of every 8.
			int seconds = this.game.timeLeft / 8;
			if (seconds > 30 || this.game.timeLeft % 8 > 4) {
				this.backGraphics.drawImage(this.game.images[16][5 + seconds / 100], 85, 18, 20);
				int remainder = seconds % 100;
				this.backGraphics.drawImage(this.game.images[16][5 + remainder / 10], 95, 18, 20);
				this.backGraphics.drawImage(this.game.images[16][5 + remainder % 10], 105, 18, 20);
			}
		}

	}

	/**
	 * Draws straight to g. It needs startBackground to be non-null, which is why handleMenuKey
	 * paints this frame before releasing that image.
	 */
	private void drawSplashLoading(Graphics g) {
		g.drawImage(this.startBackground, 0, 0, 20);
		g.drawImage(this.loadingImage, this.width / 2, 115, 3);
	}

	public final void run() {
		// The three-second wait and setting TankMidlet.progress to 100 happen only on the first
		// run.
		if (!this.splashShown) {
			try {
				Thread.sleep(3000L);
			} catch (InterruptedException e) {
			}

			TankMidlet.progress = 100;
			this.splashShown = true;
		}

		Display.getDisplay(this.midlet).setCurrent(this);
		// loadStage becomes 1 here, so drawSplash starts drawing the overlay.
		++this.loadStage;

		while (this.loadProgress < 100) {
			this.loadProgress += 3;
			this.repaint();

			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
			}
		}

		++this.loadStage;
		this.repaint();
		// The game is created only after the loading animation. It then loads its UI images before
		// enterMenu hands paint and keys to the menu.
		this.game = new TankWorld(this.midlet);
		System.gc();
		this.game.loadUiImages();
		++this.loadStage;
		this.repaint();
		this.enterMenu();
	}
}
