/*
 * Parses script HTML through the TagSoup SAX reader into a Script that holds a title, a tree of
 * the elements kept outside paragraphs, and a list of styled Paragraph objects. Each parse method
 * runs the reader with this object as its content handler. startDocument resets the per-parse
 * state. startElement, characters and endElement then drive a state machine through html, head,
 * title and body, and endDocument hands the tree and paragraphs to the Script. Inside each <p>,
 * inline tags push pending spans with character offsets, and endParagraph turns the closed ones
 * into Android spans on the paragraph text. A head link can switch the style and class map, which
 * then apply to later paragraphs.
 */
package com.taldevik.scripthelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.taldevik.script.CXNoteMediaSpan;
import com.taldevik.script.CXSpannableStringBuilder;
import com.taldevik.script.CXStyleSpan;
import com.taldevik.script.CXUnderlineSpan;
import com.taldevik.script.ComicCaptionSpan;
import com.taldevik.script.ComicPageSpan;
import com.taldevik.script.ComicPanelSpan;
import com.taldevik.script.ParagraphSpan;
import com.taldevik.script.ParagraphSpanFactory;
import com.taldevik.script.ParagraphType;
import com.taldevik.script.ScriptEditorView;
import com.taldevik.script.ScriptStyle;
import com.taldevik.script.ScriptStyles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX handler that turns Taldevik HTML into a Script. It walks a small state machine (document, head,
 * title, body, paragraph); <p> elements become styled paragraphs and the rest is kept as a node
 * tree. Holds the state of one parse at a time, so one instance must not parse concurrently.
 */
public class ScriptParser implements ContentHandler {
	
	private static final String TAG = "ScriptParser";
	/**
	 * Parse states that startElement and endElement move between as html, head, title, body and p
	 * open and close; once STATE_ERROR is set, every later start, end and text event is swallowed.
	 */
	private final static short STATE_INITIAL = 0;
	private final static short STATE_IN_DOCUMENT = 1;
	private final static short STATE_IN_HEAD = 2;
	private final static short STATE_IN_TITLE = 3;
	private final static short STATE_IN_BODY = 4;
	private final static short STATE_IN_PARAGRAPH = 5;
	private final static short STATE_PAST_BODY = 6;
	private final static short STATE_DONE = 7;
	private final static short STATE_ERROR = -1;
	
	/**
	 * Running comic numbers: the page number increments on each page paragraph and the panel
	 * number restarts at 0 on each page, so labels read Page 1, Panel 1, Panel 2, Page 2, Panel 1.
	 */
	private int mCurrentComicPage = 0;
	private int mCurrentComicPanel = 0;
	
	private short mState;
	/**
	 * Both stay null unless a Context was given to load preferences; with a null foreground color
	 * endParagraph adds no ForegroundColorSpan.
	 */
	private Integer mFGColor;
	private Integer mSceneHeaderBGColor;
	private Script mScript;
	/**
	 * Root of the tree of elements kept outside paragraphs (html, head and its children, body);
	 * mCurrentNode is the element that the next kept start tag or text node is appended to.
	 */
	private Node mHTMLNodes;
	private Node mCurrentNode;
	/**
	 * Paragraphs finished so far; startParagraph reads the last one to add spacing before the
	 * next.
	 */
	private List<Paragraph> mParagraphs;
	
	private ScriptStyles mScriptStyles;
	private ScriptStyle mScriptStyle;
	private HTMLClassMap mClassMap;
	
	private ParagraphType mParagraphType;
	private StringBuilder mTitleBuffer;
	private CXSpannableStringBuilder mParagraphText;
	private Paragraph mParagraph;
	private Pattern mScriptStylePattern;
	/**
	 * Bottom margin, in newlines, of the previous paragraph's type, compared with the next
	 * paragraph's top margin.
	 */
	private int mLastBottomMargin;
	
	/**
	 * Spans opened but not yet closed in the current paragraph, innermost on top; a closing tag
	 * moves the top one to mClosedSpanStack with its end offset. Both stacks are created per
	 * paragraph and nulled when it ends.
	 */
	private Stack<Span> mSpanStack;
	private Stack<Span> mClosedSpanStack;
	
	private Handler mFileLoadProgressHandler;
	/**
	 * Characters seen so far across all text events, compared with mFileSize to report progress.
	 */
	int mTotalCharLength = 0;
	Long mFileSize = 0L;
	
	public ScriptParser(Context ctx, ScriptStyles scriptStyles, String scriptType, Handler fileLoadProgressHandler, Long fileSize) {
		mScriptStylePattern = Pattern.compile("chrome://taldevik/content/style/([^/]+)");
		
		mScriptStyles = scriptStyles;
		mScriptStyle = mScriptStyles.getStyleForType(scriptType);
		mClassMap = HTMLClassMap.getClassMap(scriptType);
		mFileLoadProgressHandler = fileLoadProgressHandler;
		mFileSize = fileSize;
		
		if(ctx!=null) {
			loadPreferences(ctx);
			
		}
	}
	
	public ScriptParser(Context ctx, ScriptStyles scriptStyles, String scriptType) {
		this(ctx, scriptStyles,scriptType,null,null);
	}
	
	public ScriptParser(ScriptStyles scriptStyles, String scriptType) {
		this(null, scriptStyles,scriptType,null,null);
	}

	public void loadPreferences(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		mFGColor = preferences.getInt("cxscriptForegroundColor", Color.BLACK);
		mSceneHeaderBGColor = preferences.getInt("cxscriptSceneHeadingBackgroundColor", ScriptEditorView.HEADING_BACKGROUND_COLOR);
	}
	
	
	/**
	 * Parses HTML held in memory; SAX errors are printed and rethrown as IOException. The returned
	 * Script is the one created by startDocument and completed by endDocument during this call.
	 */
	public Script parseString(String html) throws IOException {
		BufferedReader input = new BufferedReader(new StringReader(html), 8192);
    	XMLReader parser;
		try {
			parser = XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
			parser.setContentHandler(this);
			InputSource source = new InputSource(input);
			parser.parse(source);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new IOException("Failed to parse script");
		}

		return mScript;
	}

    public Script parseFile(File file, FileChannel channel) throws IOException {
    	// Retry until the file lock can be acquired
    	while (true) {
    		FileLock lock = null;
    		try {
    			lock = channel.tryLock();
    		} catch (OverlappingFileLockException ex) {
    			// File is already locked in this thread or virtual machine
    		} catch (IOException ex) {

    		}

    		// The file is read through its own FileReader while the channel's lock is held, and
    		// the lock is released once parsing returns.
    		if (lock != null) {
    			BufferedReader input = new BufferedReader(new FileReader(file), 8192);

    			XMLReader parser;
    			try {
    				parser = XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
    				parser.setContentHandler(this);
    				InputSource source = new InputSource(input);
    				parser.parse(source);
    			} catch (SAXException e) {
    				e.printStackTrace();
    				throw new IOException("Failed to parse script");
    			}

    			if (lock != null) {
    				lock.release();
    			}

    			return mScript;
    		}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
    	}
	}
    
	/**
	 * Same as parseString but over a stream, decoded with the platform default charset because
	 * InputStreamReader is given none.
	 */
	public Script parseInputStream(InputStream stream) throws IOException { 
		BufferedReader input = new BufferedReader(new InputStreamReader(stream),8192);
    	XMLReader parser;
		try {
			parser = XMLReaderFactory.createXMLReader("org.ccil.cowan.tagsoup.Parser");
			parser.setContentHandler(this);
			InputSource source = new InputSource(input);
			parser.parse(source);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new IOException("Failed to parse script");
		}

		return mScript;
	}

	public void setDocumentLocator(Locator locator) {
	}

	/**
	 * Called by the SAX reader before any element; a new Script and paragraph list make each parse
	 * return fresh results.
	 */
	public void startDocument() {
		mState = STATE_INITIAL;
		mScript = new Script();
		mTitleBuffer = new StringBuilder();
		mParagraphs = new ArrayList<Paragraph>();
	}

	/**
	 * Hands the node tree and paragraphs to the Script, then clears the list field.
	 */
	public void endDocument() {
		mState = STATE_DONE;
		mScript.setHTMLNodes(mHTMLNodes);
		mScript.setParagraphs(mParagraphs);
		mParagraphs = null;
	}

	public void startPrefixMapping(String prefix, String uri) {
	}

	public void endPrefixMapping(String prefix) {
	}

	/**
	 * Only an href matching the style pattern changes anything; the new style and class map apply
	 * to every paragraph started afterwards, and the Script records the style.
	 */
	private void checkLinkForScriptType(Attributes atts) {
		String href = atts.getValue("href");
		if (href == null) {
			return;
		}
		Matcher m = mScriptStylePattern.matcher(href);
		if (m.find()) {
			String scriptType = m.group(1);
			mScriptStyle = mScriptStyles.getStyleForType(scriptType);
			mScript.setScriptStyle(mScriptStyle);
			mClassMap = HTMLClassMap.getClassMap(scriptType);
		}
	}
	
	/**
	 * The class attribute maps through the class map to a style name and then to a paragraph type;
	 * if the lookup throws or finds nothing, the style's fallback type is used.
	 */
	private void startParagraph(Attributes atts) {
		
		ParagraphType pt = null;
		
		try {
			String htmlClass = atts.getValue("class");
			String styleName = mClassMap.styleForHTMLClass(htmlClass);
			pt = mScriptStyle.getParagraphType(styleName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (pt == null) {
			pt = mScriptStyle.getFallbackStyle();
		}
		mParagraphType = pt;
		
		// Deal with spacing between consecutive paragraphs
		if (mParagraphs.size() > 0) {
			int newlinesNeeded = pt.getTopMargin();
			int newlinesRemaining = Math.max(mLastBottomMargin, newlinesNeeded);
			if (newlinesRemaining == 1) {
				Paragraph last = mParagraphs.get(mParagraphs.size()-1);
				Spannable stext = last.getText();
				if (stext instanceof CXSpannableStringBuilder) {
					CXSpannableStringBuilder text = 
							(CXSpannableStringBuilder) stext;
					text.append('\n');
				}
			}
		}
		
		mLastBottomMargin = pt.getBottomMargin();
		
		// Fresh text buffer and span stacks for each paragraph; the inline handlers record offsets
		// into this buffer.
		mParagraph = new Paragraph(pt, atts);
		mParagraphText = new CXSpannableStringBuilder();
		
		mSpanStack = new Stack<Span>();
		mClosedSpanStack = new Stack<Span>();
	}

	/**
	 * Builds the paragraph-level span from the type and attributes, prepends any comic label,
	 * appends the line ending, converts the closed inline spans into Android spans, then stores
	 * the paragraph and clears the per-paragraph state.
	 */
	private void endParagraph() {
		ParagraphSpan psp = ParagraphSpanFactory.getParagraphSpan(mParagraph.getParagraphType(), mSceneHeaderBGColor);
		psp.setAttributes(attributesToMap(mParagraph.getAtts()));
		psp.setId(mParagraph.getId());
		psp.setScenestr(mParagraph.getScenestr());
		psp.setScenenumber(mParagraph.getScenenumber());
		psp.setDual(mParagraph.getDual());
		// Length before any label, used below to measure how many characters the label added.
		int labelLength = mParagraphText.length();
		// Comic page, panel and caption paragraphs get a label inserted at offset 0 and marked
		// with its own span, e.g. the third panel on a page becomes 'Panel 3 ' followed by its
		// text.
		if ("comic".equals(mScriptStyle.getScriptType())) {
			if ("page".equals(mParagraphType.getParagraphType())) {
				mCurrentComicPanel = 0;
				String title = String.format("Page %d ", ++mCurrentComicPage);
				mParagraphText.insert(0, title);
				ComicPageSpan cpp = new ComicPageSpan(mCurrentComicPage);
				mParagraphText.setSpan(cpp, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if ("panel".equals(mParagraphType.getParagraphType())) {
				String title = String.format("Panel %d ", ++mCurrentComicPanel);
				mParagraphText.insert(0, title);
				ComicPanelSpan cpp = new ComicPanelSpan(mCurrentComicPanel);
				mParagraphText.setSpan(cpp, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if ("caption".equals(mParagraphType.getParagraphType())) {
				String title = "Caption ";
				mParagraphText.insert(0, title);
				ComicCaptionSpan cpp = new ComicCaptionSpan();
				mParagraphText.setSpan(cpp, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			
		}
		// The inline spans closed so far move right by the length of the label inserted above.
		labelLength = mParagraphText.length() - labelLength;
		for (Span span : mClosedSpanStack) {
			span.startOffset += labelLength;
			span.endOffset += labelLength;
		}

		// Every paragraph ends in " \n", with the space not doubled if its text after a comic label
		// already ends in one. An empty paragraph becomes " \n", so the offsets below (length-1,
		// length-2) never go negative.
		if (mParagraphText.length() == 0) {
			mParagraphText.append(" \n");
		} else if (mParagraphText.length() > labelLength && mParagraphText.charAt(mParagraphText.length() - 1) == ' ') {
			mParagraphText.append("\n");
		} else {
			mParagraphText.append(" \n");
		}
		
		// The paragraph span covers everything but the final newline.
		mParagraphText.setSpan(psp, 0, mParagraphText.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		// Add paragraph-wide underline/italic when the paragraph type needs it and no span already has it
		boolean foundUnderlineSpan = false;
		boolean foundItalicSpan = false;
		// Any closed style span with underline or italic, over any range, suppresses the matching
		// paragraph-wide span.
		ListIterator<Span>spanIter = mClosedSpanStack.listIterator();
		while (spanIter.hasNext()) {
			Span span = spanIter.next();
			if (span instanceof StyleSpan) {
				StyleSpan ss = (StyleSpan) span;
				if (ss.underline) {
					foundUnderlineSpan = true;
				}
				if (ss.italic) {
					foundItalicSpan = true;
				}
			}
		}

		if (!foundUnderlineSpan && psp.getParagraphType().getUnderline()) {
			StyleSpan ss = new StyleSpan();
			ss.underline = true;
			ss.bold = false;
			ss.italic = false;
			ss.startOffset = 0;
			// Ends at length-2 so the trailing space and newline stay unstyled; e.g. 'Hi \n' has
			// length 4 and the span covers 0 to 2.
			ss.endOffset = mParagraphText.length() - 2;
			mClosedSpanStack.push(ss);
		}
		
		if (!foundItalicSpan && psp.getParagraphType().getItalic()) {
			StyleSpan ss = new StyleSpan();
			ss.underline = false;
			ss.bold = false;
			ss.italic = true;
			ss.startOffset = 0;
			ss.endOffset = mParagraphText.length() - 2;
			mClosedSpanStack.push(ss);
		}

		// Popping is last in, first out, so the paragraph-wide spans go first, and for nested tags
		// the outer span, closed last, is applied before the inner one.
		while (!mClosedSpanStack.empty()) {
			Span span = mClosedSpanStack.pop();
			if (span instanceof StyleSpan) {
				StyleSpan ss = (StyleSpan) span;
				// Existing style spans with exactly the same range add their typeface bits, so
				// nested tags over the same text merge. E.g. <b><i>x</i></b>: bold is applied
				// first as BOLD (1); italic then finds it and gets BOLD|ITALIC, which equals
				// BOLD_ITALIC (3), with the inside-bold flag set.
				CXStyleSpan sss[] = mParagraphText.getSpans(span.startOffset, span.endOffset, CXStyleSpan.class);
				int existingStyle = 0;
				int start, end;
				
				for(CXStyleSpan styleSpan: sss) {
					start = mParagraphText.getSpanStart(styleSpan);
					end = mParagraphText.getSpanEnd(styleSpan);

					if(start == ss.startOffset && end == ss.endOffset) {
						existingStyle|=styleSpan.getTypefaceStyle();						
					}					
				}
				
				boolean currentlyBold = (existingStyle&Typeface.BOLD)==Typeface.BOLD;
				boolean currentlyItalic = (existingStyle&Typeface.ITALIC)==Typeface.ITALIC;
				boolean currentlyBoldItalic = (existingStyle&Typeface.BOLD_ITALIC)==Typeface.BOLD_ITALIC;
				
				if (ss.bold && ss.italic) {
					existingStyle|=Typeface.BOLD_ITALIC;
				} else if (ss.bold) {
					existingStyle|=Typeface.BOLD;
				} else if (ss.italic) {
					existingStyle|=Typeface.ITALIC;
				}

				// An underline-only span leaves existingStyle at 0 unless a same-range style span
				// exists, so no typeface span is added; underline gets its own span below.
				if(existingStyle!=0) {					
					CXStyleSpan cxss = new CXStyleSpan(existingStyle);
					cxss.setIsInsideBold(currentlyBold);
					cxss.setIsInsideItalic(currentlyItalic);
					cxss.setIsInsideBoldItalic(currentlyBoldItalic);
					mParagraphText.setSpan(cxss, span.startOffset, span.endOffset, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
				if (ss.underline) {
					CXUnderlineSpan cxuss = new CXUnderlineSpan();
					mParagraphText.setSpan(cxuss, span.startOffset, span.endOffset, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			} else if (span instanceof NoteSpan) {
				NoteSpan ns = (NoteSpan) span;
				CXNoteMediaSpan cxns = new CXNoteMediaSpan();
				cxns.attributes = ns.attributes;
				mParagraphText.setSpan(cxns, span.startOffset, span.endOffset, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			} else if (span instanceof MediaSpan) {
				MediaSpan ms = (MediaSpan) span;
				CXNoteMediaSpan cxms = new CXNoteMediaSpan();
				cxms.attributes = ms.attributes;
				mParagraphText.setSpan(cxms, span.startOffset, span.endOffset, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			} else if (span instanceof BreakdownSpan) {
				BreakdownSpan bs = (BreakdownSpan) span;
				com.taldevik.script.BreakdownSpan cxbs = new com.taldevik.script.BreakdownSpan();
				cxbs.attributes = bs.attributes;
				mParagraphText.setSpan(cxbs, span.startOffset, span.endOffset, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			} else if (span instanceof GenericSpan) {
				GenericSpan gs = (GenericSpan) span;
				com.taldevik.script.GenericSpan cxgs = new com.taldevik.script.GenericSpan(0);
				cxgs.attributes = gs.attributes;
				mParagraphText.setSpan(cxgs, span.startOffset, span.endOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		// Covers the whole text, newline included.
		if (mFGColor != null) {
			mParagraphText.setSpan(new ForegroundColorSpan(mFGColor), 0, mParagraphText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		mParagraph.setText(mParagraphText);
		mParagraphs.add(mParagraph);
		
		mParagraph = null;
		mParagraphText = null;
		mSpanStack = null;
		mClosedSpanStack = null;
	}

	/**
	 * Keys are local names; a repeated local name keeps the last value.
	 */
	private Map<String, String> attributesToMap(Attributes atts) {
		Map<String, String> attsMap = new HashMap<String, String>();
		int numAtts = atts.getLength();
		for (int i = 0; i < numAtts; i++) {
			attsMap.put(atts.getLocalName(i), atts.getValue(i));
		}
		return attsMap;
	}
	
	/**
	 * Checked in order, so a span with class note or media takes that branch even when it also has
	 * a ref; those two class values are compared case-insensitively.
	 */
	private void startSpan(Attributes atts) {
		if ("note".equalsIgnoreCase(atts.getValue("class"))) {
			pushNoteSpan(atts);
		} else if ("media".equalsIgnoreCase(atts.getValue("class"))) {
			pushMediaSpan(atts);
		} else if ((atts.getValue("class") != null) && (atts.getValue("ref") != null)) {
			// Breakdowns show up as spans with both a class and a ref attribute
			pushBreakdownSpan(atts);
		} else if (atts.getValue("style") != null) {
			pushStyleSpan(atts);
		} else {
			// Some other unrecognized span
			pushGenericSpan(atts);
		}
	}

	/**
	 * Reads a CSS style attribute split on semicolons and colons, e.g. 'font-weight: bold;
	 * font-style:italic' sets bold and italic. Only the values italic, bold and underline count,
	 * parts that don't split into exactly two are ignored, and flags are only set here, never
	 * cleared.
	 */
	private void addStyleAttributes(StyleSpan styleSpan, Attributes atts) {
		
		String styleAtt = atts.getValue("style");
		if (styleAtt != null) {
			String styles[] = styleAtt.split("\\s*;\\s*");
			for (String style : styles) {
				String nameValue[] = style.split("\\s*:\\s*");
				if (nameValue.length == 2) {
					
					if (nameValue[0].equalsIgnoreCase("font-style") && nameValue[1].equalsIgnoreCase("italic")) {
						styleSpan.italic = true;
					}
					
					if (nameValue[0].equalsIgnoreCase("font-weight") && nameValue[1].equalsIgnoreCase("bold")) {
						styleSpan.bold = true;
					}
					
					if (nameValue[0].equalsIgnoreCase("text-decoration") && nameValue[1].equalsIgnoreCase("underline")) {
						styleSpan.underline = true;
					}
				}
			}
		}
	}
	
	/**
	 * The start offset is the current buffer length, so the span begins at the next character
	 * appended.
	 */
	private void pushStyleSpan(Attributes atts) {
		StyleSpan styleSpan = new StyleSpan();
		styleSpan.startOffset = mParagraphText.length();
		addStyleAttributes(styleSpan, atts);
		mSpanStack.push(styleSpan);
	}

	private void pushNoteSpan(Attributes atts) {
		NoteSpan noteSpan = new NoteSpan();
		noteSpan.attributes = attributesToMap(atts);
		noteSpan.startOffset = mParagraphText.length();
		mSpanStack.push(noteSpan);
	}

	private void pushMediaSpan(Attributes atts) {
		MediaSpan mediaSpan = new MediaSpan();
		mediaSpan.attributes = attributesToMap(atts);
		mediaSpan.startOffset = mParagraphText.length();
		mSpanStack.push(mediaSpan);
	}
	
	private void pushBreakdownSpan(Attributes atts) {
		BreakdownSpan breakdownSpan = new BreakdownSpan();
		breakdownSpan.attributes = attributesToMap(atts);
		breakdownSpan.startOffset = mParagraphText.length();
		mSpanStack.push(breakdownSpan);
	}
	
	private void pushGenericSpan(Attributes atts) {
		GenericSpan genericSpan = new GenericSpan();
		genericSpan.attributes = attributesToMap(atts);
		genericSpan.startOffset = mParagraphText.length();
		mSpanStack.push(genericSpan);
	}
	
	/**
	 * Pops the innermost open span whatever its kind and sets its end to the current length,
	 * making the end exclusive; endBold, endItalic and endUnderline do the same and rely on start
	 * and end tags arriving nested.
	 */
	private void endSpan() {
		Span span = mSpanStack.pop();
		span.endOffset = mParagraphText.length();
		mClosedSpanStack.push(span);
	}
	
	/**
	 * <b> and <strong> start a bold span, and its style attribute can add italic or underline.
	 */
	private void startBold(Attributes atts) {
		StyleSpan styleSpan = new StyleSpan();
		styleSpan.startOffset = mParagraphText.length();
		styleSpan.bold = true;
		addStyleAttributes(styleSpan, atts);
		mSpanStack.push(styleSpan);
	}

	private void endBold() {
		Span span = mSpanStack.pop();
		span.endOffset = mParagraphText.length();
		mClosedSpanStack.push(span);
	}
	
	private void startItalic(Attributes atts) {
		StyleSpan styleSpan = new StyleSpan();
		styleSpan.startOffset = mParagraphText.length();
		styleSpan.italic = true;
		addStyleAttributes(styleSpan, atts);
		mSpanStack.push(styleSpan);
	}

	private void endItalic() {
		Span span = mSpanStack.pop();
		span.endOffset = mParagraphText.length();
		mClosedSpanStack.push(span);
	}
	
	private void startUnderline(Attributes atts) {
		StyleSpan styleSpan = new StyleSpan();
		styleSpan.startOffset = mParagraphText.length();
		styleSpan.underline = true;
		addStyleAttributes(styleSpan, atts);
		mSpanStack.push(styleSpan);
	}

	private void endUnderline() {
		Span span = mSpanStack.pop();
		span.endOffset = mParagraphText.length();
		mClosedSpanStack.push(span);
	}
	
	/**
	 * Elements not marked handled are added to the node tree and become the current node, so html,
	 * head, body and head children are kept. Inside body, paragraphs become Paragraph objects and
	 * other elements are dropped.
	 */
	public void startElement(String uri, String localName, String name, Attributes atts) {
		boolean handled = false;
		switch (mState) {
		case STATE_ERROR:
			// Recover from preceding error -- do nothing
			handled = true;
			break;
		case STATE_INITIAL:
			// The first element must be html; it roots the node tree.
			if (localName.equalsIgnoreCase("html")) {
				mState = STATE_IN_DOCUMENT;
				mHTMLNodes = new ElementNode("html", atts);
				mCurrentNode = mHTMLNodes;
				handled = true;
			} else {
				mState = STATE_ERROR;
			}
			break;
		case STATE_IN_DOCUMENT:
			// Any top-level element other than head or body puts the parser into the error state.
			if (localName.equalsIgnoreCase("head")) {
				mState = STATE_IN_HEAD;
			} else if (localName.equalsIgnoreCase("body")) {
				mState = STATE_IN_BODY;
			} else {
				mState = STATE_ERROR;
			}
			break;
		case STATE_IN_HEAD:
			if (localName.equalsIgnoreCase("title")) {
				mState = STATE_IN_TITLE;
			} else if (localName.equalsIgnoreCase("link")) {
				checkLinkForScriptType(atts);
			}
			break;
		case STATE_IN_BODY:
			// Only <p> matters here; other body elements and their end tags are neither kept nor
			// tracked.
			if (localName.equalsIgnoreCase("p")) {
				mState = STATE_IN_PARAGRAPH;
				startParagraph(atts);
			}
			handled = true;
			break;
		case STATE_IN_PARAGRAPH:
			// Inline tags become pending spans; any other element inside a paragraph is ignored,
			// but its text still joins the paragraph.
			if (localName.equalsIgnoreCase("span")) {
				startSpan(atts);
			} else if (localName.equalsIgnoreCase("b") || localName.equalsIgnoreCase("strong")) {
				startBold(atts);
			} else if (localName.equalsIgnoreCase("i") || localName.equalsIgnoreCase("em")) {
				startItalic(atts);
			} else if (localName.equalsIgnoreCase("u")) {
				startUnderline(atts);
			}
			handled = true;
			break;
		}
		
		if (!handled) {
			Node node = new ElementNode(localName.toLowerCase(), atts);
			mCurrentNode.appendChild(node);
			mCurrentNode = node;
		}
	}

	/**
	 * Mirrors startElement: an end tag climbs the node tree only when its start tag was added to
	 * it.
	 */
	public void endElement(String uri, String localName, String name) {
		boolean handled = false;
		
		switch (mState) {
		case STATE_ERROR:
			// Recover from preceding error -- do nothing
			handled = true;
			break;
		case STATE_IN_HEAD:
			if (localName.equalsIgnoreCase("head")) {
				mState = STATE_IN_DOCUMENT;
			}
			break;
		case STATE_IN_TITLE:
			if (localName.equalsIgnoreCase("title")) {
				mState = STATE_IN_HEAD;
				mScript.setTitle(mTitleBuffer.toString());
			}
			break;
		case STATE_IN_BODY:
			// </body> climbs from the body node back to html; other end tags in body belong to
			// elements that were never added.
			if (localName.equalsIgnoreCase("body")) {
				mState = STATE_PAST_BODY;
			} else {
				handled = true;
			}
			break;
		case STATE_IN_PARAGRAPH:
			if (localName.equalsIgnoreCase("p")) {
				mState = STATE_IN_BODY;
				endParagraph();
			} else if (localName.equalsIgnoreCase("span")) {
				endSpan();
			} else if (localName.equalsIgnoreCase("b") || localName.equalsIgnoreCase("strong")) {
				endBold();
			} else if (localName.equalsIgnoreCase("i") || localName.equalsIgnoreCase("em")) {
				endItalic();
			} else if (localName.equalsIgnoreCase("u")) {
				endUnderline();
			}
			handled = true;
			break;
		}
		
		if (!handled) {
			mCurrentNode = mCurrentNode.parentNode;
		}	
	}

	public void characters(char[] chars, int start, int length) {
		mTotalCharLength += length;
		if(mFileLoadProgressHandler!=null) {
			// Progress is characters seen over file size times 100, e.g. 5000 characters against a
			// size of 20000 sends 25; a message goes out for every text event.
			float loadPercent = ((float)mTotalCharLength / mFileSize) * 100;
			mFileLoadProgressHandler.sendEmptyMessage((int)loadPercent);
		}
		
		boolean handled = false;
		
		switch (mState) {
		case STATE_ERROR:
			// Recover from preceding error -- do nothing
			handled = true;
			break;
		case STATE_IN_TITLE:
			mTitleBuffer.append(chars, start, length);
			break;
		case STATE_IN_BODY:
			handled = true;
			break;
		case STATE_IN_PARAGRAPH:
			// A newline and the whitespace around it collapse to one space, e.g. 'foo \n   bar'
			// becomes 'foo bar'; whitespace without a newline is kept.
			String cleanedText = new String(chars, start, length).replaceAll("\\s*\\n\\s*", " ");
			mParagraphText.append(cleanedText);
			handled = true;
			break;
		}
		
		// Title text goes into the title buffer and also, as a text node, into the tree.
		if (!handled) {
			mCurrentNode.appendChild(new TextNode(new String(chars, start, length)));
		}	
	}

	public void ignorableWhitespace(char[] chars, int start, int length) {
	}

	public void processingInstruction(String name, String value) {
	}

	public void skippedEntity(String name) {
	}
	
	/**
	 * Pending span with offsets into the paragraph buffer, start inclusive and end exclusive;
	 * endParagraph shifts them past any comic label.
	 */
	private class Span {
		public int startOffset;
		public int endOffset;
	}
	
	private class StyleSpan extends Span {
		public boolean bold;
		public boolean italic;
		public boolean underline;
	}
	
	private class NoteSpan extends Span {
		/**
		 * Attributes of the source element, copied onto the Android span in endParagraph.
		 */
		public Map<String, String> attributes;
	}
	
	private class MediaSpan extends Span {
		public Map<String, String> attributes;
	}

	private class BreakdownSpan extends Span {
		public Map<String, String> attributes;
	}

	private class GenericSpan extends Span {
		public Map<String, String> attributes;
	}
}
