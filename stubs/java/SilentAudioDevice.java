/*
 * STAND-IN for a sound device, for machines that have none. It is not part of the game and never
 * goes into the MIDlet JAR. Registered through Java Sound's MixerProvider service, it offers one
 * mixer whose audio output lines take what Java's software synthesizer renders and drop it at the
 * pace of playback, so that MicroEmulator's MIDI player opens and plays as on a machine with a
 * sound card. Only the members Java Sound calls do any work.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SilentAudioDevice extends MixerProvider {
	private static final Mixer.Info INFO = new Mixer.Info("Silent audio device", "stand-in",
			"drops what it plays at the pace of playback", "1.0") {};
	private static final Mixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info)
	{
		if (info == null || info == INFO)
			return MIXER;
		throw new IllegalArgumentException("not this provider's mixer: " + info);
	}

	// 16-bit signed PCM at any rate and channel count, either byte order
	private static final int ANY = AudioSystem.NOT_SPECIFIED;
	private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class,
			new AudioFormat[] {
				new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, false),
				new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, 16, ANY, ANY, ANY, true)},
			ANY, ANY);

	/** Hands out a new output line for each caller; any number may be open at once. */
	static final class SilentMixer implements Mixer {
		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info)
		{
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }
		public Line getLine(Line.Info info)
		{
			if (!isLineSupported(info))
				throw new IllegalArgumentException("unsupported line: " + info);
			return new SilentLine();
		}
		public int getMaxLines(Line.Info info)
		{
			return isLineSupported(info) ? ANY : 0;
		}
		/**
		 * Returns no lines even while lines it handed out are open, where a Java Sound mixer lists
		 * its open source lines.
		 */
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) {}
		public void unsynchronize(Line[] lines) {}
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() {}
		public void close() {}
		/**
		 * Reports open even before open or after close, where a Java Sound mixer reports false
		 * until opened.
		 */
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}

	/** An output line that sleeps for as long as the bytes written to it take to play. */
	static final class SilentLine implements SourceDataLine {
		private AudioFormat format;
		private int bufferSize;
		private boolean open;
		private boolean running;
		private long frames;
		private long startNanos;

		public void open(AudioFormat format, int bufferSize)
		{
			this.format = format;
			this.bufferSize = bufferSize;
			open = true;
		}
		public void open(AudioFormat format) { open(format, (int) format.getFrameRate() * format.getFrameSize() / 2); }
		public void open() { open(new AudioFormat(44100, 16, 2, true, false)); }

		/**
		 * Discards the bytes and blocks until they would have finished playing, timed from the
		 * first write and ignoring start and stop; a Java Sound line buffers them and blocks only
		 * when its buffer is full.
		 */
		public int write(byte[] b, int off, int len)
		{
			if (frames == 0)
				startNanos = System.nanoTime();
			frames += len / format.getFrameSize();
			long due = startNanos + (long) (frames * 1e9 / format.getFrameRate());
			long ahead = due - System.nanoTime();
			try {
				if (ahead > 0)
					Thread.sleep(ahead / 1000000, (int) (ahead % 1000000));
			}
			catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			return len;
		}

		public void start() { running = true; }
		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public void close() { open = false; running = false; }
		public boolean isOpen() { return open; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		/**
		 * Always reports the whole buffer free, and drain and flush return at once.
		 */
		public int available() { return bufferSize; }
		public void drain() {}
		public void flush() {}
		public int getFramePosition() { return (int) frames; }
		public long getLongFramePosition() { return frames; }
		public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
		public float getLevel() { return ANY; }
		public Line.Info getLineInfo() { return LINE_INFO; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		/**
		 * Listeners are dropped, so no open, start, stop or close events reach them as they would
		 * from a Java Sound line.
		 */
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}
}
