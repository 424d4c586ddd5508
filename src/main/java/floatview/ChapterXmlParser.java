/*
 * Parses a chapter-list XML string into MediaChapterItem objects, one per cp element found
 * anywhere under the root, in document order. The first freCount items by position are flagged
 * free, and each item's fields are filled from recognized child elements while other children are
 * ignored. DOCTYPE declarations are refused where the parser supports that feature, and an empty
 * result is raised as an exception instead of returned.
 */
package floatview;

import com.torbedor.iReader.voice.entity.MediaChapterItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChapterXmlParser {

    /**
     * 解析章节字符串
     *
     */
    public static List<MediaChapterItem> pareChaptersXml(String xmlString, int freCount) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            //禁止DOCTYPE，防止外部实体注入
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            //解析器不支持该特性时忽略
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The string becomes bytes in the platform default charset before parsing; malformed XML
        // throws out of the method.
        Document dom = builder.parse(new ByteArrayInputStream(xmlString.getBytes()));
        Element root = dom.getDocumentElement();
        List<MediaChapterItem> list = new ArrayList<MediaChapterItem>();
        // Matches cp elements at any depth below the root, not only direct children.
        NodeList items = root.getElementsByTagName("cp");
        for (int i = 0; i < items.getLength(); i++) {
            Element cp = (Element) items.item(i);
            NodeList childNodes = cp.getChildNodes();
            MediaChapterItem mediaChapterList = new MediaChapterItem();
            // With freCount 3 the items at positions 0, 1 and 2 are free; 0 or a negative value
            // leaves every item unmarked.
            if (i < freCount) {                                                                    //i参数就是当前它的索引，并不是它对度的chapterIndex
                mediaChapterList.mIsFree = true;
            }
            for (int j = 0; j < childNodes.getLength(); j++) {
                Node childNode = childNodes.item(j);
                // Text and whitespace nodes between elements are skipped, and each element
                // contributes only its first child's value.
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    if ("chapterId".equals(childNode.getNodeName())) {
                        mediaChapterList.mChapterId = Integer.parseInt(childNode.getFirstChild().getNodeValue());
                    } else if ("title".equals(childNode.getNodeName())) {
                        // An empty title leaves the name unset, while the numeric elements expect
                        // text and throw NumberFormatException on non-numeric values.
                        if (childNode.getFirstChild() != null) {
                            mediaChapterList.mChapterName = childNode.getFirstChild().getNodeValue();
                        }
                    } else if ("size".equals(childNode.getNodeName())) {
                        mediaChapterList.mSize = Long.parseLong(childNode.getFirstChild().getNodeValue());
                    } else if ("duration".equals(childNode.getNodeName())) {
                        // Seconds become milliseconds in int arithmetic, e.g. 90 gives 90000.
                        mediaChapterList.setDuration(Integer.parseInt(childNode.getFirstChild().getNodeValue()) * 1000);    //转为毫秒
                    } else if ("size_32".equals(childNode.getNodeName())) {
                        long size_32 = Long.parseLong(childNode.getFirstChild().getNodeValue());
                        // A zero size is not stored, so the item keeps its existing value for that
                        // size; the next three size variants follow the same rule.
                        if (0 != size_32) {
                            mediaChapterList.size_32 = size_32;
                        }
                    } else if ("size_128".equals(childNode.getNodeName())) {
                        long size_128 = Long.parseLong(childNode.getFirstChild().getNodeValue());
                        if (0 != size_128) {
                            mediaChapterList.size_128 = size_128;
                        }
                    } else if ("acc_size_16".equals(childNode.getNodeName())) {
                        long acc_size_16 = Long.parseLong(childNode.getFirstChild().getNodeValue());
                        if (0 != acc_size_16) {
                            mediaChapterList.acc_size_16 = acc_size_16;
                        }
                    } else if ("acc_size_64".equals(childNode.getNodeName())) {
                        long acc_size_64 = Long.parseLong(childNode.getFirstChild().getNodeValue());
                        if (0 != acc_size_64) {
                            mediaChapterList.acc_size_64 = acc_size_64;
                        }
                    }
                }
            }
            list.add(mediaChapterList);
        }
        //返回的章节长度不能为0
        if (list.size() == 0) {
            // Thrown after a successful parse, so a document with no cp elements reaches callers
            // as a failure.
            throw new JSONException("The number of chapters 0");
        }
        return list;
    }

}
