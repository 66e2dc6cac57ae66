/*
 * Models a community disruption report whose references are raw JSON strings tagged by type.
 * getReferencedLines, getReferencedStops and getReferencedNote parse the matching references on
 * first use and cache the result in a field. The parsed views therefore reflect the references
 * present at that moment, and setReferencesList does not clear them. equals compares the text
 * fields, the id and the reference sets. isLineConcerned matches a line name and direction against
 * the parsed lines.
 */
package com.ixvatro.efa.social.disruptions.data;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Report implements Serializable
{
	private int id;
	private String content;
	private float liability;
	private boolean creator;
	private String creatorName;
	/**
	 * Starts empty so the getReferenced methods can iterate it even when no references were ever
	 * set.
	 */
	private ArrayList<Reference> referencesList = new ArrayList<Reference>();
	private String note;
	/**
	 * Null means not yet parsed; afterwards getReferencedStops and getReferencedLines return the
	 * same lists. The note stays null while no Note reference yields a value, so it is looked up
	 * again on each call.
	 */
	private ArrayList<Odv> stops;
	private ArrayList<Line> lines = null;

	public Report()
	{
		super();
	}

	public Report(int id, String content, float liability, boolean creator, String creatorName)
	{
		super();
		this.id = id;
		this.content = content;
		this.liability = liability;
		this.creator = creator;
		this.creatorName = creatorName;
		this.referencesList = new ArrayList<Reference>();
	}

	/**
	 * Liability and the creator flag are not compared. String fields count as equal when both are
	 * null or both are equal, and the view description is rebuilt from content on each call.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean flag = false;
		if (obj instanceof Report)
		{
			Report other = (Report) obj;

			if (!(getContent() == null && other.getContent() != null) && !(getContent() != null && other.getContent() == null) && !(getContent() != null && other.getContent() != null && !getContent().equals(other.getContent())) && !(getCreatorName() == null && other.getCreatorName() != null) && !(getCreatorName() != null && other.getCreatorName() == null) && !(getCreatorName() != null && other.getCreatorName() != null && !getCreatorName().equals(other.getCreatorName())) && !(getViewDescription() == null && other.getViewDescription() != null) && !(getViewDescription() != null && other.getViewDescription() == null) && !(getViewDescription() != null && other.getViewDescription() != null && !getViewDescription().equals(other.getViewDescription())) && getId() == other.getId())
			{
				// References are compared as sets by checking containment both ways, so duplicates
				// are ignored: a list of a, a, b equals one of a, b.
				for (Reference thisRef : getReferencesList())
				{
					if (!other.getReferencesList().contains(thisRef))
						return flag;
				}
				for (Reference oRef : other.getReferencesList())
				{
					if (!getReferencesList().contains(oRef))
						return flag;
				}

				flag = true;
			}
		}
		return flag;
	}

	public String getContent()
	{
		return content;
	}

	public String getCreatorName()
	{
		return creatorName;
	}

	public int getId()
	{
		return id;
	}

	public float getLiability()
	{
		return liability;
	}

	public ArrayList<Line> getReferencedLines()
	{
		if (lines == null)
		{
			lines = new ArrayList<Line>();
			for (Reference ref : referencesList)
			{
				if (ref.getType().equals("Line"))
				{
					Line line = new Line();
					JsonFactory fac = new JsonFactory();
					try
					{
						// All backslashes are stripped before parsing, which turns escaped quotes
						// back into plain ones.
						String json = ref.getData().replace("\\", "");

						JsonParser jp = fac.createJsonParser(json);
						// Moves onto the opening brace; the loop then reads until the first
						// END_OBJECT token, taking the value after each known field name.
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_OBJECT)
						{
							String fieldname = jp.getCurrentName();

							if (fieldname != null)
							{
								if (fieldname.equals("Name"))
								{
									jp.nextValue();
									line.setName(jp.getText());
								}
								else if (fieldname.equals("MOT"))
								{
									jp.nextValue();
									line.setMotType(jp.getIntValue());
								}
								else if (fieldname.equals("Towards"))
								{
									jp.nextValue();
									line.setDirection(jp.getText());
								}
							}


						}
						// Reached only when parsing did not throw, so a malformed reference is
						// printed and left out of the list.
						lines.add(line);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		return lines;
	}

	/**
	 * When several Note references hold a Note field, the last one parsed wins.
	 */
	public String getReferencedNote()
	{
		if (note == null)
		{
			for (Reference ref : referencesList)
			{
				if (ref.getType().equals("Note"))
				{
					JsonFactory fac = new JsonFactory();
					try
					{
						String json = ref.getData().replace("\\", "");
						JsonParser jp = fac.createJsonParser(json);
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_OBJECT)
						{
							String fieldname = jp.getCurrentName();
							if (fieldname != null)
							{
								if (fieldname.equals("Note"))
								{
									jp.nextValue();
									note = jp.getText();
								}
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		return note;
	}

	public ArrayList<Odv> getReferencedStops()
	{
		if (stops == null)
		{
			stops = new ArrayList<Odv>();
			for (Reference ref : referencesList)
			{
				if (ref.getType().equals("Stop"))
				{
					Odv odv = new Odv();
					JsonFactory fac = new JsonFactory();
					try
					{
						String json = ref.getData().replace("\\", "");
						JsonParser jp = fac.createJsonParser(json);
						jp.nextToken();
						while (jp.nextToken() != JsonToken.END_OBJECT)
						{
							String fieldname = jp.getCurrentName();
							if (fieldname != null)
							{
								if (fieldname.equals("Name"))
								{
									jp.nextValue();
									String stopName = jp.getText();
									odv.setName(stopName);
								}
								else if (fieldname.equals("ID"))
								{
									jp.nextValue();
									String id = jp.getText();
									odv.setID(id);
								}
								else if (fieldname.equals("Coords"))
								{
									// Coordinates come as "x:y"
									jp.nextValue();
									String coords = jp.getText();
									// For example "3.5:7.25" gives x 3.5 and y 7.25; text without
									// a colon or with a non-number throws, and that stop is left
									// out.
									String[] cols = coords.split(":");

									double coordX = Double.parseDouble(cols[0]);
									double coordY = Double.parseDouble(cols[1]);
									odv.setCoordX(coordX);
									odv.setCoordY(coordY);
								}
							}
						}
						stops.add(odv);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		return stops;
	}

	public ArrayList<Reference> getReferencesList()
	{
		return referencesList;
	}

	/**
	 * Looks up a translation keyed by the content value and appends the translated reported suffix
	 * after a space.
	 */
	public String getViewDescription()
	{
		String description = "";

		description += I18n.get("CommunityDisruptions.ShortDescription." + getContent());

		description += " " + I18n.get("CommunityDisruptions.ShortDescription.XYReported");

		return description;
	}

	public boolean isCreator()
	{
		return creator;
	}

	/**
	 * Both the name and the direction must match exactly, and the first match ends the search;
	 * calling this triggers the line parsing if it has not run yet.
	 */
	public boolean isLineConcerned(String lineName, String towards)
	{
		boolean flag = false;

		List<Line> lines = getReferencedLines();
		for (Line l : lines)
		{
			if(l.getName().equals(lineName) && l.getDirection().equals(towards)){
				flag = true;
				break;
			}
		}

		return flag;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public void setCreator(boolean creator)
	{
		this.creator = creator;
	}

	public void setCreatorName(String creatorName)
	{
		this.creatorName = creatorName;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setLiability(float liability)
	{
		this.liability = liability;
	}

	/**
	 * The cached lines and stops are not reset here, so set references before the first
	 * getReferenced call.
	 */
	public void setReferencesList(ArrayList<Reference> referencesList)
	{
		this.referencesList = referencesList;
	}
}
