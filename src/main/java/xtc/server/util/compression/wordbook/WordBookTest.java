/*
 * Trains a WordBookES on sample sentences, builds its book, then round-trips each test string
 * through encode and decode and prints either the wrong decoded text or the encoded byte count,
 * the text length and their ratio. All learnText calls must come before computeCompression,
 * because it discards the word counts.
 */
package xtc.server.util.compression.wordbook;

public class WordBookTest {
	
		public static void main(String[] args){
			WordBookES myWB = new WordBookES();
			// Single words with leading or trailing spaces, and inputs of spaces only, which add
			// no word because an empty run is shorter than the minimum word length.
			myWB.learnText("eins ");
			myWB.learnText("zwei  ");
			myWB.learnText(" eins");
			myWB.learnText("  zwei");
			myWB.learnText(" ");
			myWB.learnText("  ");

			myWB.learnText("eine Tasse Tee ist leer. ");
			myWB.learnText("zwei Tassen Tee sind leer.  ");
			// This long word is learned four times and so gets a book id, while the test string
			// without the trailing "1" has to be stored as a literal.
			myWB.learnText("drei Tassen Tee sind leer. QuarktaschenversandhandelsvertetereinkaufskorberlebnisbadespaßgefährtedesTodes1");
			myWB.learnText("keine Tasse Tee ist leer. QuarktaschenversandhandelsvertetereinkaufskorberlebnisbadespaßgefährtedesTodes1");
			myWB.learnText("vier Tassen Tee sind leer. QuarktaschenversandhandelsvertetereinkaufskorberlebnisbadespaßgefährtedesTodes1");
			myWB.learnText("fuenf Tassen Tee sind voll. QuarktaschenversandhandelsvertetereinkaufskorberlebnisbadespaßgefährtedesTodes1");
			
			// Each of the three words reaches the minimum count of two, so even the two-letter
			// "IN" gets a book id.
			myWB.learnText("DELIVER IN PERSON");
			myWB.learnText("DELIVER IN PERSON");
			myWB.learnText("DELIVER IN PERSON");

			
			myWB.computeCompression();
			
			String[] testStrings ={"",
						  " Tassen Tasse eine leer",
						  "mein Hut hat 3 Ecken leer",
						  "  ich Könne",
						  "Tassen  Tassen Tasse eine leer  Tassen Tasse eine leer  Tassen Tasse eine leer  Tassen Tasse eine leer  Tassen Tasse eine leer",
						  "ich",
						  "QuarktaschenversandhandelsvertetereinkaufskorberlebnisbadespaßgefährtedesTodes",
						  "                                                                                                                               ",
						  "drei Tassen Tee sind leer. drei Tassen Tee sind leer. drei Tassen Tee sind leer. drei Tassen Tee sind leer.",
						  "QuarktaschenversandhandelsvertetereinkaufskorberlebnisbadespaßgefährtedesTodes1",
						  "carefully ironic, bistum",
						  "DELIVER IN PERSON"
					};
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < testStrings.length;i++){
				byte[] inByte = myWB.encode(testStrings[i]);
				String inString = myWB.decode(inByte);
				if (inString.compareTo(testStrings[i]) != 0){
					result.append("!!![Error] for :|" + inString + "|\n");
				}else{
					// The empty string encodes to zero bytes, so dividing by 1 instead of its
					// length gives a ratio of 0 rather than a division by zero.
					result.append("Okay: [" + inByte.length + "/" + inString.length() + "=" + ((double)inByte.length / (inString.length() > 0 ? inString.length() : 1)) + "] |" + inString + "|\n");
				}
			}
			System.out.println(result.toString());
			
			
		}
	}
