/*
 * Swing window that shows a flash chip's fixed geometry, its read, write and erase counters and
 * its operation history. The constructor builds five stacked panels and then starts a daemon
 * thread. That thread, while the toggle is on, and the Refresh button both call update. Update
 * copies the counters into labels, appends each history entry to the text area, and then calls
 * rollup on the chip history with the count it just showed. Closing the window exits the JVM.
 */
package xtc.server.store.flash.inspector;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;

import xtc.server.store.flash.chip.InspectableFlashChip;
import xtc.server.store.flash.chip.InspectableFlashChipHistory;
import xtc.server.store.flash.chip.InspectableFlashChipHistory.Entry;
import xtc.server.store.flash.chip.InspectableFlashChipHistory.Operation;

public class FlashChipInspector extends JFrame{
	
	private static final long serialVersionUID = 2482868227347639308L;
	
	/**
	 * Milliseconds between automatic refreshes while the Auto Refresh toggle is selected.
	 */
	private int updateInterval = 1000;
	private InspectableFlashChip chip;
	private Thread updateThread;
	
	private JButton refreshButton;
	private JToggleButton autoRefreshButton;
	private JLabel readCount;
	private JLabel writeCount;
	private JLabel eraseCount;
	private JTextArea history;
	private JScrollPane historyScrollPane;
	
	/**
	 * Also selects the Auto Refresh toggle when the interval is positive and clears it otherwise;
	 * the thread uses the new value on its next sleep.
	 */
	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
		autoRefreshButton.setSelected(updateInterval > 0);
	}

	public int getUpdateInterval() {
		return updateInterval;
	}
	
	private void update(){
		readCount.setText("" + chip.getSegmentReadCount());
		writeCount.setText("" + chip.getSegmentWriteCount());
		eraseCount.setText("" + chip.getBlockEraseCount());
		
		StringBuilder historyText = new StringBuilder();
		InspectableFlashChipHistory history = chip.getHistory();
		
		// The size is read once and used for both the loop and the rollup, so the text and the
		// rollup count agree.
		int historySize = history.size();
		for(int i=0; i < historySize; i++){
			Entry e = history.get(i);
			historyText.append(e.getNanoTime());
			historyText.append("\t");
			historyText.append(e.getOperation());
			historyText.append("\t");
			// For ERASE the first data value is labelled as a block, for every other operation as
			// a segment.
			if(e.getOperation() == Operation.ERASE)
				historyText.append("Block   = "+e.getData0());
			else
				historyText.append("Segment = "+e.getData0());
			historyText.append("\n");
		}	
		
		this.history.append(historyText.toString());
		// Moving the caret to the end of the document makes the scroll pane follow the newest
		// lines.
		this.history.setCaretPosition(this.history.getDocument().getLength());
		
		System.out.println("Rolling up to "+historySize);
		history.rollup(historySize);
		System.out.println("New size: "+history.size());
	}
	
	public FlashChipInspector(InspectableFlashChip chip){
		this.chip = chip;
		
		// Five rows, in order: capacity, geometry, buttons, counters and history.
		setLayout(new GridLayout(5,1,5,5));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		refreshButton		= new JButton("Refresh");
		autoRefreshButton	= new JToggleButton("Auto Refresh");
		readCount			= new JLabel();
		writeCount			= new JLabel();
		eraseCount			= new JLabel();
		history				= new JTextArea();
		historyScrollPane	= new JScrollPane(history);
		
		historyScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		
		JPanel p;
		
		p = new JPanel();
		p.setLayout(new GridLayout(3,2));
		// Capacity is segment count times segment size in int arithmetic, with integer division
		// per unit; e.g. 4096 segments of 2048 bytes give 8388608 bytes, 8192 KB and 8 MB.
		p.add(new JLabel(Integer.toString(chip.getSegmentCount()*chip.getSegmentSize()/1024/1024)));
		p.add(new JLabel(" MB total"));
		p.add(new JLabel(Integer.toString(chip.getSegmentCount()*chip.getSegmentSize()/1024)));
		p.add(new JLabel(" KB total"));
		p.add(new JLabel(Integer.toString(chip.getSegmentCount()*chip.getSegmentSize())));
		p.add(new JLabel(" bytes total"));
		add(p);
		
		p = new JPanel();
		p.setLayout(new GridLayout(4,2));
		p.add(new JLabel(Integer.toString(chip.getBlockCount())));
		p.add(new JLabel(" # Blocks"));
		// Segments per block come from integer division; e.g. 4096 segments over 64 blocks show
		// 64, and any remainder is dropped.
		p.add(new JLabel(Integer.toString(chip.getSegmentCount()/chip.getBlockCount())));
		p.add(new JLabel(" # Segments / Block"));
		p.add(new JLabel(Integer.toString(chip.getBlockSize())));
		p.add(new JLabel(" byte / Block"));
		p.add(new JLabel(Integer.toString(chip.getSegmentSize())));
		p.add(new JLabel(" byte / Segment"));
		add(p);
		
		p = new JPanel();
		p.setLayout(new GridLayout(1,2));
		p.add(refreshButton);
		p.add(autoRefreshButton);
		add(p);
		
		p = new JPanel();
		p.setLayout(new GridLayout(3,2));
		p.add(readCount);
		p.add(new JLabel(" # Reads"));
		p.add(writeCount);
		p.add(new JLabel(" # Writes"));
		p.add(eraseCount);
		p.add(new JLabel(" # Erases"));
		add(p);
		setVisible(true);
		
		p = new JPanel();
		p.setLayout(new GridLayout(1,1));
		p.add(historyScrollPane);
		add(p);
		
		pack();
		
		// The thread starts only after every field it reads has been set.
		updateThread = new UpdateThread();
		updateThread.start();
	}
	
	/**
	 * Being a daemon, this thread does not keep the JVM running; it checks the toggle on each pass
	 * and refreshes only when it is selected.
	 */
	private class UpdateThread extends Thread{
		public UpdateThread() {
			setDaemon(true);
		}

		@Override
		public void run() {
			while(true){
				if(autoRefreshButton.isSelected())
					update();
				try {
					// With auto refresh off through a zero or negative interval, the toggle is
					// polled once a second.
					Thread.sleep(updateInterval > 0 ? updateInterval : 1000);
				} catch (InterruptedException e) { }
			}
		}
	}
}
