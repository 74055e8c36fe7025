/*
 * Turns text carrying CX spans into an XHTML DOM, then writes that DOM through an XmlSerializer.
 * serializeToDocument copies the script's page skeleton from its Node tree, then appends one p
 * element per ParagraphSpan to the body, in text order. Inside each paragraph a recursive walk
 * turns inline spans into nested b, i, u and span elements. serializeToWriter writes the whole
 * document and serializeFragmentToWriter writes only the body. The public methods set the static
 * fallback style and class map, which the private helpers then read, so those fields must be set
 * before the helpers run.
 */
package com.taldevik.scripthelper;

import android.text.Spanned;
import android.util.Xml;

import com.taldevik.script.CXNoteMediaSpan;
import com.taldevik.script.CXSpan;
import com.taldevik.script.CXStyleSpan;
import com.taldevik.script.CXTextSpan;
import com.taldevik.script.CXUnderlineSpan;
import com.taldevik.script.ComicSpan;
import com.taldevik.script.GenericSpan;
import com.taldevik.script.ParagraphSpan;
import com.taldevik.script.ParagraphType;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serializes text with CX spans to XHTML.
 * 
 */
public class ScriptSerializer {
	/**
	 * Read by serializeNode to fill an empty paragraph class; null means the literal "action" is
	 * written.
	 */
	private static ParagraphType sFallbackStyle;
	/**
	 * Maps a paragraph type name to its HTML class; set per script in serializeToDocument and read
	 * by transformParagraphSpan.
	 */
	private static HTMLClassMap sClassMap;
	
	/** Used to sort the spans before serializing them */
	private static class SpanComparator implements Comparator {
		private Spanned mText;
		
		public SpanComparator(Spanned text) {
			super();
			mText = text;
		}

		/**
		 * Sorts by start ascending, and on equal starts puts the longer span first: for [2,10) and
		 * [2,5) the result is 5 - 10 = -5, so outer spans come before the spans they contain.
		 */
		@Override
		public int compare(Object span1, Object span2) {
			int startDiff = mText.getSpanStart(span1) - mText.getSpanStart(span2);
			if (startDiff == 0) {
				startDiff = mText.getSpanEnd(span2) - mText.getSpanEnd(span1);
			}
			
			return startDiff;
		}
		
		/** Two comparators are equal when they sort the same Spanned instance */
		@Override
		public boolean equals(Object o) {
			if (o instanceof SpanComparator) {
				return ((SpanComparator)o).mText == this.mText;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * Sets class from the map first, then every entry of the span's attribute map, which may
	 * overwrite class, then id, which replaces any id from the map. The inline range runs from the
	 * span start, or from the end of the first ComicSpan returned, to one before the span end, so
	 * the paragraph's last character is not written.
	 */
	private static Element transformParagraphSpan(Spanned text, ParagraphSpan paragraphSpan, Document doc) {
		// Create the p tag
		Element p = doc.createElement("p");
		
		// Add a class attribute to the paragraph
        String styleName = paragraphSpan.getParagraphType().getParagraphType();
		p.setAttribute("class", sClassMap.htmlClassForStyle(styleName));
		
		Map<String, String> attributes = paragraphSpan.getAttributes();
		if (attributes != null) {
			Iterator<Map.Entry<String, String>> i = attributes.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> entry = i.next();
				String key = entry.getKey();
				String val = entry.getValue();
				p.setAttribute(key, val);
			}
		}
		
		String paraID;
		// A missing or empty id gets a random one stored back on the span, so later serializations
		// of the same span reuse it.
		if (paragraphSpan.getId() == null || paragraphSpan.getId().length() == 0) {
			paraID = StringUtils.randomParagraphID();
			paragraphSpan.setId(paraID);
		}
		else {
			paraID = paragraphSpan.getId();
		}
		p.setAttribute("id", paraID);

        // Add any attributes that have been set on the paragraph span
        if (paragraphSpan.getScenestr() != null)
            p.setAttribute("scenestr", paragraphSpan.getScenestr());
		
        if (paragraphSpan.getScenenumber() != null)
        	p.setAttribute("scenenumber", paragraphSpan.getScenenumber());
        
        if (paragraphSpan.getDual() != null)
        	p.setAttribute("dual", paragraphSpan.getDual());
        
		int spanStart = text.getSpanStart(paragraphSpan);
		int spanEnd = text.getSpanEnd(paragraphSpan) - 1;
		
		// Inline content starts after a leading comic span, if there is one
		ComicSpan[] comicSpans = text.getSpans(spanStart, spanEnd, ComicSpan.class);
		if (comicSpans.length > 0) {
			spanStart = text.getSpanEnd(comicSpans[0]);
		}
		
		return transformInlineSpans(text, p, spanStart, spanEnd, doc);
	}
	
	/** Parse a span, wrapping its text in the relevant tags */
	private static Element transformInlineSpans(Spanned paragraphText, Element paragraph, int start, int end, Document doc) {
		CXTextSpan[] spans = paragraphText.getSpans(start, end, CXTextSpan.class);
		Arrays.sort(spans, new SpanComparator(paragraphText));
		
		// Mark un-serialized spans
		ArrayList<CXTextSpan> list = new ArrayList<CXTextSpan>(Arrays.asList(spans));
		Iterator<CXTextSpan> i = list.iterator();
		while (i.hasNext()) {
			CXTextSpan span = i.next();
			span.setHasBeenSerialized(false);
		}
				
		return processElement(paragraph, start, end, doc, paragraphText, list);
	}
	
	/**
	 * Writes the range [spanStart, spanEnd) into parentNode: text between spans becomes text
	 * nodes, and each span becomes an element filled by a recursive call over its own range and
	 * the spans inside it. Example: "abcdefgh" over 0..8 with bold [1,4) and italic [2,3) gives
	 * a<b>b<i>c</i>d</b>efgh. The italic is written inside the bold's call, then skipped at this
	 * level because it starts and ends before pointer 4.
	 */
	private static Element processElement(Element parentNode, int spanStart, int spanEnd, Document doc, Spanned paragraph, ArrayList<CXTextSpan> children) {
		// Is there anything before the spans?
		int spanPointer = spanStart;
		Iterator<CXTextSpan> i = children.iterator();
		while (i.hasNext()) {
			CXTextSpan span = i.next();
			
			// A span that starts before spanPointer and ends by it lies within one already written
			// at this level, so it is skipped here; one that runs past spanPointer overlaps the
			// span written last and is written from spanPointer on.
			boolean isWithinSelection = (paragraph.getSpanStart(span) >= spanPointer || paragraph.getSpanEnd(span) > spanPointer) && paragraph.getSpanEnd(span) <= spanEnd;			
			if (isWithinSelection) {
				// Plain text before span
				int textStart = Math.max(paragraph.getSpanStart(span), spanPointer);
				boolean plainTextBeforeSpan = textStart > spanPointer;
				if (plainTextBeforeSpan) {
					String preceding = paragraph.toString().substring(spanPointer, textStart);
					Text precedingText = doc.createTextNode(preceding);
					parentNode.appendChild(precedingText);
				}
			
				// Sort out the children of this node if there are any
				ArrayList<CXTextSpan> childSpans = new ArrayList<CXTextSpan>();
				Iterator<CXTextSpan> j = children.iterator();
				while (j.hasNext()) {
					CXTextSpan childSpan = j.next();
					if (paragraph.getSpanStart(childSpan) >= textStart && paragraph.getSpanEnd(childSpan) <= paragraph.getSpanEnd(span) && childSpan != span) {
						childSpans.add(childSpan);
					}
				}
				
				if (!span.hasBeenSerialized()) {
					// Add the html element for this span
					Element spanElement = transformInlineSpan(span, doc);
					
					// Recurse; the current span's children and its end are the things that need adding to the current textblock
					Element res = processElement(spanElement, textStart, paragraph.getSpanEnd(span), doc, paragraph, childSpans);
					parentNode.appendChild(res);
					
					// Set the span as serialized; this ensures that only the outermost tags are serialized for identical spans
					span.setHasBeenSerialized(true);
				}
				
				// For the next iteration of the loop
				spanPointer = paragraph.getSpanEnd(span);
			}
		}
		
		// With no spans in the list, the whole range becomes a single text node here.
		if (spanPointer < spanEnd) {
			String finalString = paragraph.toString().substring(spanPointer, spanEnd);
			Text finalText = doc.createTextNode(finalString);
			parentNode.appendChild(finalText);
		}
		
		return parentNode;
	}
	
	
	/**
	 * Picks the element by the span's runtime class; a span matching none of these four types
	 * yields null.
	 */
	private static Element transformInlineSpan(CXTextSpan span, Document doc) {
		if (span instanceof CXStyleSpan) {
			return transformStyleSpan((CXStyleSpan)span, doc);
		}
		else if (span instanceof CXUnderlineSpan) {
			return transformUnderlineSpan((CXUnderlineSpan)span, doc);
		}
		else if (span instanceof CXNoteMediaSpan) {
			return transformNoteMediaSpan((CXNoteMediaSpan)span, doc);
		}		
		else if (span instanceof GenericSpan) {
			return transformGenericSpan((GenericSpan)span, doc);
		}
		else {
			return null;
		}
	}

	/**
	 * With both flags set, isInsideBold picks i and otherwise b. A style span with neither flag
	 * still becomes a plain span element, so its range keeps its own node.
	 */
	private static Element transformStyleSpan(CXStyleSpan styleSpan, Document doc) {
		Element tag = null;
		if (styleSpan.isBold() && styleSpan.isItalic()) {
			if (styleSpan.isInsideBold()) {
				tag = doc.createElement("i");
			}
			else {
				tag = doc.createElement("b");
			}
		}
		else if (styleSpan.isBold()) {
			tag = doc.createElement("b");
		}
		else if (styleSpan.isItalic()) {
			tag = doc.createElement("i");
		}
		else
			tag = doc.createElement("span");
		
		return tag;
	}
	
	private static Element transformUnderlineSpan(CXUnderlineSpan span, Document doc) {
		return doc.createElement("u");
	}
	
	/**
	 * Builds an empty span carrying every entry of the span's attribute map, or no attributes when
	 * the map is null.
	 */
	private static Element transformNoteMediaSpan(CXNoteMediaSpan thisSpan, Document doc) {
		Element tag = doc.createElement("span");
		if (thisSpan.attributes != null) {
			Iterator<Map.Entry<String, String>> i = thisSpan.attributes.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> entry = i.next();
				String key = entry.getKey();
				String val = entry.getValue();
				tag.setAttribute(key, val);
			}
		}
		return tag;

	}
	
	/**
	 * Same as transformNoteMediaSpan, for the attributes of a GenericSpan.
	 */
	private static Element transformGenericSpan(GenericSpan thisSpan, Document doc) {
		Element tag = doc.createElement("span");
		if (thisSpan.attributes != null) {
			Iterator<Map.Entry<String, String>> i = thisSpan.attributes.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> entry = i.next();
				String key = entry.getKey();
				String val = entry.getValue();
				tag.setAttribute(key, val);
			}
		}
		return tag;

	}
	
	/** Convert a spanned string to XHTML
	 * @throws IOException */
	public static Document serializeToDocument(Script script, Spanned text) throws IOException {
		// Styles
		try {
			// Any failure to read the fallback style is swallowed and leaves null, which
			// serializeNode later turns into class "action".
			sFallbackStyle = script.getScriptStyle().getFallbackStyle();
		}
		catch (Exception e) {
			sFallbackStyle = null;
		}
		// sClassMap and sFallbackStyle are static and are replaced on every call.
		sClassMap = HTMLClassMap.getClassMap(script.getScriptStyle().getScriptType());
		// The IOExceptions thrown inside this block are caught below as well, so they leave the
		// method wrapped in a RuntimeException.
		try {
			DocumentBuilderFactory documentBuilderFactory;
			DocumentBuilder documentBuilder;
			Document doc;
			DocumentType docType;
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			doc = documentBuilder.newDocument();
			docType = doc.getImplementation().createDocumentType(
			            "html",
			            "-//W3C//DTD XHTML 1.0 Strict//EN",
			            "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd");
			
			// The doctype is appended before the html tree, so the root element ends up as the
			// document's last child, which serializeFragmentToWriter depends on.
			doc.appendChild(docType);
			
			Node html = script.getHTMLNodes(); 
			addNodeToDOM(html, doc);
			
			org.w3c.dom.Node root = doc.getDocumentElement();
			// The body must be the root's last child: a tree ending in text or in any other
			// element is rejected.
			org.w3c.dom.Node rootLastChild = root.getLastChild();
			Element body;
			
			if (rootLastChild instanceof Element) {
				body = (Element)rootLastChild;
			} else {
				throw new IOException("Failed to find body in document to serialize");
			}
			
			if (!body.getTagName().equalsIgnoreCase("body")) {
				throw new IOException("Failed to find body in document to serialize");
			}
			
			 // List the paragraph tags
	        ParagraphSpan[] paragraphSpans = text.getSpans(0, text.length(), ParagraphSpan.class);
	        
	        // Sort the paragraphs depending on where they are in the string (required for nesting)
			Arrays.sort(paragraphSpans, new SpanComparator(text));
			
			for (int i=0; i < paragraphSpans.length; i++) {
	    		ParagraphSpan paragraphSpan = paragraphSpans[i];
	    		
	    		Element paragraph = transformParagraphSpan(text, paragraphSpan, doc);
	    		body.appendChild(paragraph);
			}
			
			return doc;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Copies the script's Node tree into the DOM depth first. A Document parent is its own owner,
	 * because getOwnerDocument returns null for a Document. Nodes that are neither ElementNode nor
	 * TextNode are dropped along with their subtrees.
	 */
	private static void addNodeToDOM(Node node, org.w3c.dom.Node parent) {
		Document doc;
		if (parent instanceof Document) {
			doc = (Document)parent;
		} else {
			doc = parent.getOwnerDocument();
		}
		if (node instanceof ElementNode) {
			ElementNode elementNode = (ElementNode) node;
			Element element = doc.createElement(elementNode.tagName);
			for (Map.Entry<String, String> entry : node.attributes.entrySet()) {
				element.setAttribute(entry.getKey(), entry.getValue());
			}
			if ("html".equalsIgnoreCase(elementNode.tagName)) {
				element.setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
			}
			
			parent.appendChild(element);
			
			for (Node child : node.childNodes) {
				addNodeToDOM(child, element);
			}
		} else if (node instanceof TextNode) {
			parent.appendChild(
					doc.createTextNode(((TextNode)node).nodeValue));
		}
	}
	
	/**
	 * Elements are written with their attributes and children, and text nodes as escaped text. A
	 * Document is written as its doctype declaration followed by its root element. Comments and
	 * other node types write nothing.
	 */
	private static void serializeNode(org.w3c.dom.Node node, XmlSerializer xmlSerializer) throws IOException {
		if (node instanceof Element) {
			Element element = (Element) node;
			String tagName = element.getTagName();
			xmlSerializer.startTag("", tagName);
			
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0, len = attributes.getLength(); i < len; i++) {
				org.w3c.dom.Node attribute = attributes.item(i);
				// Attributes with an empty name or value are not written; on a p tag an empty class
				// is replaced by a class attribute holding the fallback style.
				if (attribute.getNodeName() != null
						&& !attribute.getNodeName().equals("") 
						&& attribute.getNodeValue() != null
						&& !attribute.getNodeValue().equals("")) {	
					xmlSerializer.attribute("", 
							attribute.getNodeName(), attribute.getNodeValue());
				} else {
					// For example, a p whose class map gave "" is written with the fallback
					// style's type name, or "action" when none was found; other empty attributes
					// are dropped.
					if ("p".equalsIgnoreCase(tagName) && "class".equals(attribute.getNodeName())) {
						ParagraphType style = sFallbackStyle;
						if (style == null) {
							xmlSerializer.attribute("", "class", "action");
						} else {
							xmlSerializer.attribute("", "class", style.getParagraphType());	
						}
					}
				}
			}
						
			NodeList children = element.getChildNodes();
			for (int i = 0, len = children.getLength(); i < len; i++) {
				serializeNode(children.item(i), xmlSerializer);
			}
			
			xmlSerializer.endTag("", tagName);
		} else if (node instanceof Text) {
			xmlSerializer.text(node.getNodeValue());
		} else if (node instanceof Document) {
			Document doc = (Document) node; 
			// The docdecl text becomes <!DOCTYPE html PUBLIC "..." "...">, taken from the doctype
			// that serializeToDocument always adds.
			DocumentType docType = doc.getDoctype();
			xmlSerializer.docdecl(String.format(" %s PUBLIC \"%s\" \"%s\"", 
					docType.getName(), docType.getPublicId(), docType.getSystemId()));
			
			serializeNode(doc.getDocumentElement(), xmlSerializer);
		}
	}
	
	/** The text must carry CX spans; unspanned text is rejected
	 * @throws IOException */
	public static void serializeToWriter(Script script, Spanned text, Writer writer) throws IOException {
		
		try {
			sFallbackStyle = script.getScriptStyle().getFallbackStyle();
		}
		catch (Exception e) {
			sFallbackStyle = null;
		}
		
		
		XmlSerializer serializer = Xml.newSerializer();
		
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", false);
		
		// If the text has not been spanned
		CXSpan[] spans = text.getSpans(0, text.length(), CXSpan.class);
    	if (spans.length == 0) {
    		throw new IOException("text to be serialized was unspanned");
    	}
		
    	
    	// serializeToDocument sets sFallbackStyle again and also sets the class map.
    	Document doc = serializeToDocument(script, text);
    	try {
			serializeNode(doc, serializer);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    	
		try {
			serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Pushes buffered output into the writer; the writer itself is left open.
		serializer.flush();
	}
	
	/**
	 * Works like serializeToWriter, but writes only the body element and its contents. There is no
	 * doctype, the declaration is marked standalone, and there is no unspanned-text check.
	 */
	public static void serializeFragmentToWriter(Script script, Spanned text, Writer writer) throws IOException {
		try {
			sFallbackStyle = script.getScriptStyle().getFallbackStyle();
		}
		catch (Exception e) {
			sFallbackStyle = null;
		}
		
		
		XmlSerializer serializer = Xml.newSerializer();
		
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		

		
    	Document doc = serializeToDocument(script, text);
    	try {
			// The document's last child is the html root, and its last child is the body that
			// serializeToDocument checked.
			serializeNode(
					doc.getLastChild().getLastChild(), 
					serializer);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    	
		try {
			serializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		serializer.flush();
	}
}
